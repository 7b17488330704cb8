/*
 * Runs the submit-and-take-effect operation for supplement-card bills. Both the bill validator and
 * an archive control validator are registered. The bill validator here builds its own result list,
 * so its check results are not shared with this operation. Before the transaction the submit date
 * is stamped. After it, the bills are split by their ischange flag: original bills trigger a quota
 * pool update task under the submiteffect key, and change bills are handed to the change service
 * to take effect.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.SupSignChangeService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.opplugin.web.sign.validator.WTCSupApplyArchiveControlValidator;
import kd.wtc.wtpm.opplugin.web.suppleapply.validator.SupSignValidator;

/**
 * 补卡单提交并生效
 *
 */
public final class SupSignSubmitEffectOp extends SupSignOp {

    private static final Log LOG = LogFactory.getLog(SupSignSubmitEffectOp.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs addValidatorsEventArgs) {
        // The no-argument constructor gives the validator a private result list that this
        // operation never reads.
        addValidatorsEventArgs.addValidator(new SupSignValidator());
        addValidatorsEventArgs.addValidator(new WTCSupApplyArchiveControlValidator());
    }

    /**
     * 操作前事件
     * @param args 参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        SignCardCommonService.setSubmitDate(args.getDataEntities());
    }

    /**
     * 事务结束后
     * @param args EndOperationTransactionArgs操作参数接口
     * @see EndOperationTransactionArgs
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        List<DynamicObject> oriDy = new ArrayList<>(10);
        List<DynamicObject> changeDy = new ArrayList<>(10);
        // Each bill goes into exactly one list. For example, three bills with ischange false,
        // true, false give oriDy two bills and changeDy one.
        for (DynamicObject dataEntity : args.getDataEntities()) {
            boolean isChange = dataEntity.getBoolean("ischange");
            if (isChange) {
                changeDy.add(dataEntity);
            }
            else {
                oriDy.add(dataEntity);
            }
        }
        // Each branch runs only when its list is non-empty, so a batch of only change bills
        // dispatches no quota pool task.
        if (WTCCollections.isNotEmpty(oriDy)) {
            LOG.info("SupSignSubmitEffectOp.endOperationTransaction oriDy.size = {}", oriDy.size());
            // 分发额度池更新任务
            SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(oriDy.toArray(new DynamicObject[0]), "submiteffect", SignCardBillTypeEnum.OTHER_BILL, true);
        }

        if (WTCCollections.isNotEmpty(changeDy)) {
            // 变更单生效
            LOG.info("SupSignSubmitEffectOp.endOperationTransaction changeDy.size = {}", changeDy.size());
            SupSignChangeService.getInstance().changeEffectEvent(changeDy.toArray(new DynamicObject[0]));
        }
    }
}
