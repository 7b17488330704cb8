// Stand-in for the host platform's QFilter: a condition on a property path, joined with and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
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
        if ("=".equals(cp)) {
            matched = same(actual, value);
        } else if ("in".equals(cp)) {
            matched = values().stream().anyMatch(item -> same(actual, item));
        } else {
            // Any operator other than = and in throws in this stub, unlike the platform's QFilter,
            // which also supports comparisons such as >, < and like.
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
}
