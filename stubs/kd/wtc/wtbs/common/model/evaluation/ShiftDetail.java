// Stand-in for the attendance base service's shift detail: one work segment with "HH:mm" start and end.
package kd.wtc.wtbs.common.model.evaluation;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

import kd.wtc.wtbs.common.util.WTCDateUtils;

public class ShiftDetail {

    private final String startTime;

    private final String endTime;

    private final String outWorkType;

    private Date checkDate;

    public ShiftDetail(String startTime, String endTime, String outWorkType) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.outWorkType = outWorkType;
    }

    public String getOutWorkType() {
        return outWorkType;
    }

    /**
     * 所属考勤日，绝对时间以其为基准
     */
    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public Date getAbsoluteShiftStartDate() {
        return absolute(startTime, false);
    }

    /**
     * 结束时间早于开始时间的落在次日
     */
    public Date getAbsoluteShiftEndDate() {
        boolean nextDay = startTime != null && endTime != null
            && LocalTime.parse(endTime).isBefore(LocalTime.parse(startTime));
        return absolute(endTime, nextDay);
    }

    private Date absolute(String time, boolean nextDay) {
        if (checkDate == null || time == null) {
            return null;
        }
        LocalDateTime dateTime = WTCDateUtils.toLocalDate(checkDate).atTime(LocalTime.parse(time));
        return WTCDateUtils.toDate(nextDay ? dateTime.plusDays(1) : dateTime);
    }
}
