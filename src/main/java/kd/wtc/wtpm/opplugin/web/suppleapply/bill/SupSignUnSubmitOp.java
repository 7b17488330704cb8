/*
 * Handles withdrawing a submitted supplement-card bill. After the parent's end-of-transaction
 * step, it dispatches a quota pool update task for the same bills under the unsubmit key, so the
 * pool is updated only once the withdrawal's transaction has ended.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * description: 补卡单撤销提交操作
 *
 */
public final class SupSignUnSubmitOp extends SupSignOp {

    /**
     * 事务结束后
     *
     * @param args EndOperationTransactionArgs操作参数接口
     * @see EndOperationTransactionArgs
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 撤销后分发额度池更新任务
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(dataEntities, "unsubmit", SignCardBillTypeEnum.OTHER_BILL, true);
    }
}
