// Stand-in for the attendance base service's i18n date formatting: fixed formats, the JVM default zone stands for system and user zone.
package kd.wtc.wtbs.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

public final class WTCInteDateUtil {

    /**
     * 用户日期格式（此处无用户设置，固定）
     */
    private static final String USER_DATE_FORMAT = "yyyy-MM-dd";

    private static final String USER_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private WTCInteDateUtil() {
    }

    public static String formatDateBySysTzAndUserFmt(Date date) {
        return formatDateTime(date, USER_DATE_FORMAT, null);
    }

    public static String formatByUserTzAndFmt(Date date) {
        return formatDateTime(date, USER_DATE_TIME_FORMAT, null);
    }

    public static String formatLocalDateBySysTzAndUserFmt(LocalDate date) {
        return date == null ? "" : date.format(DateTimeFormatter.ofPattern(USER_DATE_FORMAT));
    }

    /**
     * 按格式输出；时区为 null 时用系统时区，日期为 null 时返回空串
     */
    public static String formatDateTime(Date date, String pattern, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return format.format(date);
    }
}
