/*
 * Stand-in for the admin-organisation service's languages: code and the language's name.
 */
package kd.hr.haos.common.constants;

public enum MultiLangEnum {

    zh_CN("中文"), en_US("英文"), zh_TW("繁体中文");

    private final String langName;

    MultiLangEnum(String langName) {
        this.langName = langName;
    }

    public String getLangName() {
        return langName;
    }

    /** The name of the language with that code, or the code when unknown. */
    public static String getName(String lang) {
        for (MultiLangEnum value : values()) {
            if (value.name().equals(lang)) {
                return value.langName;
            }
        }
        return lang;
    }
}
