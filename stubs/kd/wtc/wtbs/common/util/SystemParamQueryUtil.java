// Stand-in for the attendance base service's system parameter query: reads the wtbs_sysparam row of the store.
package kd.wtc.wtbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;

public final class SystemParamQueryUtil {

    private SystemParamQueryUtil() {
    }

    /**
     * 单据参数；无参数行时各项为 false
     */
    public static BillSystemParam getBillSystemParam() {
        DynamicObject[] rows = new HRBaseServiceHelper("wtbs_sysparam").query("accesstag", null);
        return new BillSystemParam(rows.length > 0 && rows[0].getBoolean("accesstag"));
    }
}
