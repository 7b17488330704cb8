// Stand-in for the host platform's QFilter: a condition on a property path, joined with and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>(2);

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * 数据行是否满足本条件及其 and 条件
     */
    public boolean test(DynamicObject row) {
        Object actual = normalize(row.get(property));
        boolean matched;
        switch (cp) {
            case "=":
                matched = same(actual, value);
                break;
            case "!=":
            case "<>":
                matched = !same(actual, value);
                break;
            case "in":
                matched = values().stream().anyMatch(item -> same(actual, item));
                break;
            case "not in":
                matched = values().stream().noneMatch(item -> same(actual, item));
                break;
            case ">":
                matched = compare(actual, value) > 0;
                break;
            case ">=":
                matched = compare(actual, value) >= 0;
                break;
            case "<":
                matched = compare(actual, value) < 0;
                break;
            case "<=":
                matched = compare(actual, value) <= 0;
                break;
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
        return matched && ands.stream().allMatch(filter -> filter.test(row));
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return value == null ? List.of() : List.of(value);
    }

    private static Object normalize(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    private static boolean same(Object actual, Object expected) {
        Object target = normalize(expected);
        if (actual instanceof Number && target instanceof Number) {
            return ((Number) actual).longValue() == ((Number) target).longValue();
        }
        if (actual instanceof Boolean || target instanceof Boolean) {
            return String.valueOf(actual).equals(String.valueOf(target));
        }
        if (actual != null && target != null && actual.getClass() != target.getClass()) {
            return actual.toString().equals(target.toString());
        }
        return Objects.equals(actual, target);
    }

    private static int compare(Object actual, Object expected) {
        Object target = normalize(expected);
        if (actual == null || target == null) {
            return actual == target ? 0 : (actual == null ? -1 : 1);
        }
        if (actual instanceof Number && target instanceof Number) {
            return Long.compare(((Number) actual).longValue(), ((Number) target).longValue());
        }
        if (actual instanceof Date && target instanceof Date) {
            return ((Date) actual).compareTo((Date) target);
        }
        return actual.toString().compareTo(target.toString());
    }
}
