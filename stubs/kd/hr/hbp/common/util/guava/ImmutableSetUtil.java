// Stand-in for the HR platform's ImmutableSetUtil.
package kd.hr.hbp.common.util.guava;

import java.util.Set;

public final class ImmutableSetUtil {

    private ImmutableSetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> of(T... items) {
        return Set.of(items);
    }
}
