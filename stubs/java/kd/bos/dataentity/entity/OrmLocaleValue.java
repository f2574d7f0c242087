/*
 * Stand-in for the host's multi-language value: language code to text, read in the current
 * language of the host settings.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Settings;

public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(Map<String, String> values) {
        super(values);
    }

    /** A value holding the text in the current language. */
    public static OrmLocaleValue of(String text) {
        OrmLocaleValue value = new OrmLocaleValue();
        value.put(Settings.lang(), text);
        return value;
    }

    @Override
    public String getLocaleValue() {
        return get(Settings.lang());
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
