// Stand-in for the attendance base service's date utilities: plain java.time over the JVM default zone.
package kd.wtc.wtbs.common.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public final class WTCDateUtils {

    private WTCDateUtils() {
    }

    public static Date getDayStart(Date date) {
        return date == null ? null : toDate(toLocalDate(date).atStartOfDay());
    }

    public static Date getZeroDate(Date date) {
        return getDayStart(date);
    }

    public static Date getBeforeDate(Date date) {
        return date == null ? null : toDate(toLocalDateTime(date).minusDays(1));
    }

    public static Date getNextDate(Date date) {
        return date == null ? null : toDate(toLocalDateTime(date).plusDays(1));
    }

    /**
     * 按日比较 date 是否在 [start, end] 内（含两端）；为 null 的边界不限制
     */
    public static boolean betweenDate(Date date, Date start, Date end) {
        if (date == null) {
            return false;
        }
        LocalDate day = toLocalDate(date);
        return (start == null || !day.isBefore(toLocalDate(start))) && (end == null || !day.isAfter(toLocalDate(end)));
    }

    public static LocalDate toLocalDate(Date date) {
        return date == null ? null : toLocalDateTime(date).toLocalDate();
    }

    public static LocalDateTime toLocalDateTime(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    public static Date toDate(LocalDateTime dateTime) {
        return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
