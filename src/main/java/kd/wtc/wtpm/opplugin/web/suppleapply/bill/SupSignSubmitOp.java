/*
 * Runs the submit operation for supplement-card bills. The validator shares the inherited
 * adCheckVoOpList with this operation, and the submit date is stamped before the transaction.
 * After the transaction the parent's end step runs first, then the pool snapshot is saved, and
 * finally a quota pool update task is dispatched for the same bills under the submit key.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.opplugin.web.suppleapply.validator.SupSignValidator;

/**
 * description: 补卡单提交操作
 *
 */
public final class SupSignSubmitOp extends SupSignOp {

    private static final Log LOG = LogFactory.getLog(SupSignSubmitOp.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs addValidatorsEventArgs) {
        addValidatorsEventArgs.addValidator(new SupSignValidator(adCheckVoOpList));
    }

    /**
     * 操作前事件
     * @param args 参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // 设置提交时间
        SignCardCommonService.setSubmitDate(args.getDataEntities());
    }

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
        // saveAdPoolSnap is inherited. It receives the same array whose quota pool task is
        // dispatched on the next step.
        saveAdPoolSnap(dataEntities);

        // 提交后分发额度池更新任务
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(dataEntities, "submit", SignCardBillTypeEnum.OTHER_BILL, true);
    }
}
