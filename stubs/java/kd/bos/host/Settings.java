/*
 * Stand-in for the host's configuration: a setting is read from a Java system property
 * (homs.db) or, failing that, from the environment (HOMS_DB), else the given default.
 */
package kd.bos.host;

public final class Settings {

    private Settings() {
    }

    public static String get(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** The language of the current user, used for multi-language text. */
    public static String lang() {
        return get("homs.lang", "zh_CN");
    }
}
