/*
 * Stand-in for the host's query filter: property, compare operator (=, !=, <>, in, > on dates)
 * and value, with filters joined by and/or; and and or change the filter they are called on and
 * return it.
 * A filter is tested in memory against a row: dotted paths are followed, a reference compares by
 * its id, a collection matches when one of its rows does, and '1', "1", 1 and true are alike.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private Object constant;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** A filter comparing two constants, written as "left cp right"; "1 = 1" accepts every row. */
    public static QFilter of(String expression) {
        String[] parts = expression.trim().split("\\s+");
        QFilter filter = new QFilter(null, parts[1], parts[2]);
        filter.constant = parts[0];
        return filter;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row meets this filter and the ones joined to it. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        if (property == null) {
            found.add(constant);
        } else {
            collect(row, property, found);
        }
        return compare(found, cp, value);
    }

    private static boolean compare(List<Object> found, String cp, Object value) {
        switch (cp) {
            case "=":
                return found.stream().anyMatch(v -> same(v, value));
            case "!=":
            case "<>":
                return found.stream().noneMatch(v -> same(v, value));
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                        : Collections.singletonList(value);
                return found.stream().anyMatch(v -> values.stream().anyMatch(one -> same(v, one)));
            case ">":
                // Here > matches only row values that are Dates, and it casts the given value to
                // Date: a number or text row value never matches, and a given value that is not a
                // Date throws ClassCastException when the row value is a Date. The host's filter
                // is turned into SQL, where > also compares numbers and text.
                return found.stream().anyMatch(v -> v instanceof Date && ((Date) v).after((Date) value));
            default:
                // Any other operator, such as like, >=, < or <=, throws here. The host's filter
                // accepts these and passes them on to SQL.
                throw new UnsupportedOperationException("Compare operator " + cp);
        }
    }

    private static void collect(Object current, String path, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(row -> collect(row, path, found));
            return;
        }
        if (!(current instanceof DynamicObject)) {
            found.add(current);
            return;
        }
        DynamicObject row = (DynamicObject) current;
        int dot = path.indexOf('.');
        Object next = dot < 0 ? null : row.get(path.substring(0, dot));
        if (next instanceof DynamicObject || next instanceof DynamicObjectCollection) {
            collect(next, path.substring(dot + 1), found);
        } else {
            found.add(row.get(path));
        }
    }

    private static boolean same(Object left, Object right) {
        Object a = canonical(left);
        Object b = canonical(right);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.equals(b);
    }

    private static Object canonical(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }
}
