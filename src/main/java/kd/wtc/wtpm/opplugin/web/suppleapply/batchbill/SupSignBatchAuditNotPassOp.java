/*
 * After supplementary sign batch bills fail workflow audit, passes every bill in the batch to
 * SupQuotaPoolTaskService with action "wfauditnotpass", the batch bill type and false.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * @Class: SupSignBatchAuditNotPassOp
 * @Description: 补签申请审核不通过
 */
public final class SupSignBatchAuditNotPassOp extends SupSignBatchApplyCommonOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);

        // No status filter is applied, so every bill in the operation goes to the quota pool
        // update.
        DynamicObject[] dataEntities = args.getDataEntities();
        //更新配额池数据
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(dataEntities, "wfauditnotpass", SignCardBillTypeEnum.SUPSIGN_BATCHBILL, false);
    }
}
