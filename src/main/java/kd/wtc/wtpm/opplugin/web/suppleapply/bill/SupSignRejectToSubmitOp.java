/*
 * After a workflow rejection back to submit, dispatches a quota pool update tagged
 * "wfrejecttosubmit" for the bills, with the general bill type and last flag true.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * Description: 补签申请驳回至提交
 */
public final class SupSignRejectToSubmitOp extends SupSignOp {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The dispatch follows the parent's end-of-transaction work, on the committed bills.
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(
                dataEntities, "wfrejecttosubmit", SignCardBillTypeEnum.OTHER_BILL, true);
    }
}
