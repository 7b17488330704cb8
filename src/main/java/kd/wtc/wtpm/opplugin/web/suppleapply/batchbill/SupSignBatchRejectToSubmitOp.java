/*
 * After supplementary sign batch bills are rejected back to submit, passes every bill id to
 * SupSignHelper for the list entity of "wtpm_supsign" with true, then sends all the bills to the
 * quota pool update with action "wfrejecttosubmit". Unlike the discard operation, no status filter
 * is applied.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.signcard.task.BillApplyTaskFactoryService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * @Class: SupSignBatchRejectToSubmitOp
 * @Description: 补签申请批量审核驳回至提交
 */
public final class SupSignBatchRejectToSubmitOp extends SupSignBatchApplyCommonOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        final DynamicObject[] dataEntities = args.getDataEntities();
        // Taken from the whole batch, so every rejected bill is included.
        final List<Long> billIdList = getBillIdList(dataEntities);
        //1.更新补签申请数据
        String billListEntityId = BillApplyTaskFactoryService.getBillListEntityId("wtpm_supsign");
        // The list entity id is resolved from "wtpm_supsign" on each call before the update runs.
        SupSignHelper.updateSupSignListDataIsValid(billListEntityId, billIdList, true);
        //2.更新配额池数据
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(dataEntities, "wfrejecttosubmit", SignCardBillTypeEnum.SUPSIGN_BATCHBILL,
                false);
    }
}
