// Stand-in for the attendance base service's shift: its bo id and its details.
package kd.wtc.wtbs.common.model.evaluation;

import java.util.List;

public class Shift {

    private final Long boId;

    private final List<ShiftDetail> shiftDetailList;

    public Shift(Long boId, List<ShiftDetail> shiftDetailList) {
        this.boId = boId;
        this.shiftDetailList = shiftDetailList;
    }

    public Long getBoId() {
        return boId;
    }

    public List<ShiftDetail> getShiftDetailList() {
        return shiftDetailList;
    }
}
