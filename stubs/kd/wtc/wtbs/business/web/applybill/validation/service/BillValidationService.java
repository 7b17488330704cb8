// Stand-in for the attendance base service's bill validation: formats entry error messages with their row.
package kd.wtc.wtbs.business.web.applybill.validation.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.bill.validation.BillValidationResult;
import kd.wtc.wtbs.common.model.BillResponse;

public final class BillValidationService {

    private BillValidationService() {
    }

    /**
     * 给该单据的分录错误加上行号：“第%d行：信息”（行号 = 下标 + 1，下标未知时不加）；
     * withBillNo 为 true 时再加前缀“单据编号%s，”
     */
    public static void formatErrorMsg(BillResponse response, DynamicObject bill, boolean withBillNo) {
        if (response == null || response.getData() == null) {
            return;
        }
        long billId = bill.getLong("id");
        for (BillValidationResult.EntryError error : response.getData().getEntryErrors()) {
            if (error.getBillId() != billId) {
                continue;
            }
            String msg = error.getErrorMsg() == null ? "" : error.getErrorMsg();
            if (error.getIndex() >= 0) {
                msg = String.format(ResManager.loadKDString("第%1$d行：%2$s", "BillValidationService_0",
                    "wtc-wtbs-business", new Object[0]), error.getIndex() + 1, msg);
            }
            if (withBillNo) {
                msg = String.format(ResManager.loadKDString("单据编号%1$s，%2$s", "BillValidationService_1",
                    "wtc-wtbs-business", new Object[0]), bill.getString("billno"), msg);
            }
            error.setErrorMsg(msg);
        }
    }
}
