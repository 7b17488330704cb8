// Stand-in for the attendance base service's duty shift answer: the duty shifts of files over a date span.
package kd.wtc.wtbs.common.model.evaluation;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.wtc.wtbs.common.util.WTCDateUtils;

public class DutyShiftResponse {

    private final List<DutyShift> dutyShifts;

    public DutyShiftResponse(List<DutyShift> dutyShifts) {
        this.dutyShifts = dutyShifts;
    }

    /**
     * 档案在该日（按日比较）的排班
     */
    public Optional<DutyShift> getDutyShift(long attFileBoId, Date day) {
        return dutyShifts.stream()
            .filter(dutyShift -> dutyShift.getAttFileBoId() == attFileBoId)
            .filter(dutyShift -> day != null && WTCDateUtils.betweenDate(day, dutyShift.getShiftDate(), dutyShift.getShiftDate()))
            .findFirst();
    }

    public Optional<Shift> getShiftByAttFileBoId(long attFileBoId, Date day) {
        return getDutyShift(attFileBoId, day).map(DutyShift::getShift);
    }
}
