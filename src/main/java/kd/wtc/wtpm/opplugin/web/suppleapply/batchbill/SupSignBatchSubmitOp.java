/*
 * Submits batch supplementary-sign bills through SupSignBatchApplyOp. It stamps the submit date
 * before the transaction. After the transaction it dispatches a quota pool update tagged "submit"
 * for the batch bill type.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * Description 补签凭证单据批量提交
 */
public final class SupSignBatchSubmitOp extends SupSignBatchApplyOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // The submit date is written to the bills in memory before the transaction, so it is saved
        // along with them.
        SignCardCommonService.setSubmitDate(args.getDataEntities());
    }

    /**
     * Description:  事务提交成功后的动作，一般业务会处理工作流、清理缓存等操作
     *
     * @param args 操作参数类
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // This is the same dispatch as the submit-effect operation, differing only in the "submit"
        // operation tag.
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(
                dataEntities, "submit", SignCardBillTypeEnum.SUPSIGN_BATCHBILL, false);
    }
}
