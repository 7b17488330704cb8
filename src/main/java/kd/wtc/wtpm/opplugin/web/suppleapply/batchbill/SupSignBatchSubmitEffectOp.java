/*
 * Submits batch supplementary-sign bills and makes them effective, reusing the checks of
 * SupSignBatchApplyOp. Before the transaction it stamps the submit date on the bills. After the
 * transaction it dispatches a quota pool update tagged "submiteffect" for the batch bill type.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * Description 补签凭证单据批量提交生效
 */
public final class SupSignBatchSubmitEffectOp extends SupSignBatchApplyOp {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // The parent's preparation runs first, and only then is the submit date set.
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
        // The dispatch runs after the transaction ends, so the task sees the committed bills. The
        // batch bill type selects how the bills are handled, and false is passed as the last flag.
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(
                dataEntities, "submiteffect", SignCardBillTypeEnum.SUPSIGN_BATCHBILL, false);
    }
}
