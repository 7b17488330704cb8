// Stand-in for the attendance base service's duty shift: a file's shift and date type on one day.
package kd.wtc.wtbs.common.model.evaluation;

import java.util.Date;

import kd.wtc.wtbs.common.model.common.DateType;

public class DutyShift {

    private final long attFileBoId;

    private final Date shiftDate;

    private final Shift shift;

    private final DateType dateTypeModel;

    public DutyShift(long attFileBoId, Date shiftDate, Shift shift, DateType dateTypeModel) {
        this.attFileBoId = attFileBoId;
        this.shiftDate = shiftDate;
        this.shift = shift;
        this.dateTypeModel = dateTypeModel;
    }

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public Date getShiftDate() {
        return shiftDate;
    }

    public Shift getShift() {
        return shift;
    }

    public DateType getDateTypeModel() {
        return dateTypeModel;
    }
}
