/*
 * After a workflow audit rejection, dispatches a quota pool update tagged "wfauditnotpass" for the
 * bills. It uses the general bill type, with the last flag true.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * Description: 补签申请审核不通过
 */
public final class SupSignAuditNotPassOp extends SupSignOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The dispatch runs after the parent's end-of-transaction work.
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(
                dataEntities, "wfauditnotpass", SignCardBillTypeEnum.OTHER_BILL, true);
    }
}
