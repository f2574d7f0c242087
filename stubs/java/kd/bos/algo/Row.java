/*
 * Stand-in for the host's row of a query data set, read by column name.
 */
package kd.bos.algo;

import java.util.Locale;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase(Locale.ROOT));
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }
}
