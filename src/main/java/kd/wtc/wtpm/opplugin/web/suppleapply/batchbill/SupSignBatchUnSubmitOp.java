/*
 * Handles unsubmit of batch supplementary-sign bills once the transaction is done. It marks the
 * related rows of the supplementary-sign list entity as valid again. It then dispatches a quota
 * pool update tagged "unsubmit" for the batch bill type.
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
 * Description: 补签批量申请单据-反提交事务后操作类
 */
public final class SupSignBatchUnSubmitOp extends SupSignBatchApplyCommonOp {

    /**
     * 事务完成后的动作
     *
     * @param args 操作参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        //先走父类的
        super.endOperationTransaction(args);
        // 把补签申请表校验数据状态修改为有效
        DynamicObject[] dataEntities = args.getDataEntities();
        // getBillIdList is inherited from SupSignBatchApplyCommonOp and turns the bills into the
        // id list used by the status update.
        List<Long> billIdList = getBillIdList(dataEntities);
        String billListEntityId = BillApplyTaskFactoryService.getBillListEntityId("wtpm_supsign");
        // true marks the rows of these bills in the list entity resolved for wtpm_supsign as
        // valid, undoing the state they had while submitted.
        SupSignHelper.updateSupSignListDataIsValid(billListEntityId, billIdList, true);
        // The quota pool update is dispatched only after the list rows have been updated.
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(
                dataEntities, "unsubmit", SignCardBillTypeEnum.SUPSIGN_BATCHBILL, false);
    }
}
