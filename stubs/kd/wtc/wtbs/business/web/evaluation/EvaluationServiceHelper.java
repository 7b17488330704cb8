// Stand-in for the attendance base service's evaluation helper: reads wtp_dutyshift rows of the store.
package kd.wtc.wtbs.business.web.evaluation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.common.DateType;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public final class EvaluationServiceHelper {

    private EvaluationServiceHelper() {
    }

    /**
     * 档案在 [start, end]（按日，含两端）内的排班
     */
    public static DutyShiftResponse getDutyShiftsByAttFileBoId(List<Long> attFileBoIds, Date start, Date end) {
        List<DutyShift> dutyShifts = new ArrayList<>();
        if (attFileBoIds == null || attFileBoIds.isEmpty()) {
            return new DutyShiftResponse(dutyShifts);
        }
        DynamicObject[] rows = new HRBaseServiceHelper("wtp_dutyshift").query("attfilebo,shiftdate,datetype,shift",
            new QFilter("attfilebo", "in", new HashSet<>(attFileBoIds)).toArray());
        for (DynamicObject row : rows) {
            if (!WTCDateUtils.betweenDate(row.getDate("shiftdate"), start, end)) {
                continue;
            }
            long dateTypeId = row.getLong("datetype.id");
            DateType dateType = dateTypeId == 0L ? null : new DateType(dateTypeId);
            dutyShifts.add(new DutyShift(row.getLong("attfilebo.id"), row.getDate("shiftdate"), toShift(row), dateType));
        }
        return new DutyShiftResponse(dutyShifts);
    }

    private static Shift toShift(DynamicObject dutyShiftRow) {
        DynamicObject shiftRow = dutyShiftRow.getDynamicObject("shift");
        if (shiftRow == null) {
            return null;
        }
        long boId = shiftRow.getLong("boid") != 0L ? shiftRow.getLong("boid") : shiftRow.getLong("id");
        List<ShiftDetail> details = new ArrayList<>();
        if (shiftRow.containsProperty("shiftdetail")) {
            for (DynamicObject detail : shiftRow.getDynamicObjectCollection("shiftdetail")) {
                details.add(new ShiftDetail(detail.getString("starttime"), detail.getString("endtime"),
                    detail.getString("outworktype")));
            }
        }
        return new Shift(boId, details);
    }
}
