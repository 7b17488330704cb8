// Stand-in for the attendance base service's transfer helper: picks an employee's file version valid on a day.
package kd.wtc.wtbs.common.transfer;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public final class SHRTransferCommonService {

    private static final String ENTITY = "wtp_attfilebase";

    private SHRTransferCommonService() {
    }

    /**
     * 该员工在 day 当天生效（startdate <= day <= enddate）的档案版本；无则 null
     *
     * @param groupsByEmpNumber 档案版本，按员工工号分组
     */
    public static DynamicObject getAttFile(Map<String, List<DynamicObject>> groupsByEmpNumber, String empNumber, Date day) {
        List<DynamicObject> versions = groupsByEmpNumber == null ? null : groupsByEmpNumber.get(empNumber);
        if (versions == null || day == null) {
            return null;
        }
        return versions.stream()
            .filter(version -> WTCDateUtils.betweenDate(day, version.getDate("startdate"), version.getDate("enddate")))
            .findFirst().orElse(null);
    }

    /**
     * @param bo 为 true 时返回该版本所属档案的 bo 行（id 为版本的 boid）；库中没有时返回只含该 id 的对象
     */
    public static DynamicObject getAttFile(Map<String, List<DynamicObject>> groupsByEmpNumber, String empNumber, Date day,
        boolean bo) {
        DynamicObject version = getAttFile(groupsByEmpNumber, empNumber, day);
        if (!bo || version == null) {
            return version;
        }
        long boId = version.getLong("boid");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject[] rows = helper.load("id", new QFilter("id", "=", boId).toArray());
        if (rows.length > 0) {
            return rows[0];
        }
        DynamicObject boRow = helper.generateEmptyDynamicObject();
        boRow.set("id", boId);
        return boRow;
    }
}
