// Stand-in for the attendance base service's shaded StringUtils: hands on to commons-lang3's StringUtils.
package kd.wtc.wtbs.common.util.third.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    public static boolean equalsAny(CharSequence text, CharSequence... searchStrings) {
        return org.apache.commons.lang3.StringUtils.equalsAny(text, searchStrings);
    }
}
