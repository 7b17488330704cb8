// Stand-in for the attendance base service's shared bill messages.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public final class BillUnifyKDStringHelper {

    private BillUnifyKDStringHelper() {
    }

    /**
     * 单据关联的考勤档案已废弃
     */
    public static String notEffAttFile(String billName, String attFileNumber) {
        return String.format(ResManager.loadKDString("考勤档案%1$s已失效，无法提交%2$s。", "BillUnifyKDStringHelper_0",
            "wtc-wtbs-business", new Object[0]), attFileNumber, billName);
    }
}
