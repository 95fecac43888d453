/*
 * Stand-in for the platform's query filter: a property (dotted names read through references), a
 * compare ("=", "!=", ">", "in") and a value, with and() adding more conditions to the same filter.
 * A reference compares by its id; numbers, "1"/"0", booleans and dates compare by value.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> more = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        more.add(filter);
        return this;
    }

    /** Whether the row meets this filter and every one added to it. */
    public boolean test(DynamicObject row) {
        Object actual = normalize(row.get(property));
        boolean met;
        switch (compare) {
            case "=":
                met = Objects.equals(actual, normalize(value));
                break;
            case "!=":
                met = !Objects.equals(actual, normalize(value));
                break;
            case ">":
                met = actual != null && ((Long) actual).compareTo((Long) normalize(value)) > 0;
                break;
            case "in":
                met = ((Collection<?>) value).stream().anyMatch(v -> Objects.equals(actual, normalize(v)));
                break;
            default:
                throw new UnsupportedOperationException(compare);
        }
        return met && more.stream().allMatch(filter -> filter.test(row));
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof String && ((String) value).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) value);
        }
        return value;
    }
}
