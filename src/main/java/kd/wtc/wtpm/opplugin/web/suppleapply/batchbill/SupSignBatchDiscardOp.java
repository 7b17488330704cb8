/*
 * Processes only the batch bills that were AP before the discard.
 * beforeExecuteOperationTransaction records their ids, and endOperationTransaction filters the
 * discarded bills to that set. For those bills it then updates the list data generated from
 * "wtpm_supsign", sends them to the quota pool update with action "unsubmit", and marks their
 * invalid-archive records handled under "BAD". Both hooks must run on the same plugin instance, in
 * that order.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.signcard.task.BillApplyTaskFactoryService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * @Class: SupSignBatchDiscardOp
 * @Description: 补签申请作废
 */
public final class SupSignBatchDiscardOp extends SupSignBatchApplyCommonOp {

    /**
     * Per-instance state passed from the before hook to the end hook; it is only added to, never
     * cleared.
     */
    private final Set<Long> auditPendingBillIdSet = new NullableConcurrentHashSet<>(16);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // When there are no entities, the set stays empty and the end hook processes no bill.
        if (args.getDataEntities() != null) {
            //记录作废前处于审核中的单据，作废后只处理这些单据
            this.auditPendingBillIdSet.addAll(Arrays.stream(args.getDataEntities())
                    .filter(dy -> "AP".equals(dy.getString("billstatus")))
                    .map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // Keeps only the bills recorded as AP; for example, bill 1 in AP and bill 2 in another
        // status leave only bill 1.
        final DynamicObject[] dynamicObjects = Arrays.stream(args.getDataEntities()).filter(dy -> this.auditPendingBillIdSet.contains
                (dy.getLong("id"))).toArray(DynamicObject[]::new);
        final List<Long> billIdList = getBillIdList(dynamicObjects);
        //1.更新补签申请生成的数据
        String billListEntityId = BillApplyTaskFactoryService.getBillListEntityId("wtpm_supsign");
        // Only the filtered ids are passed, so list data tied to bills that were not AP before the
        // discard is left untouched.
        SupSignHelper.updateSupSignListDataIsValid(billListEntityId, billIdList, true);
        //2.更新配额池数据
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(dynamicObjects, "unsubmit", SignCardBillTypeEnum.SUPSIGN_BATCHBILL, false);
        //3.非法档案单据置为已处理
        final List<Long> billIds = Arrays.stream(dynamicObjects)
                .map(dataEntity -> dataEntity.getLong("id"))
                .collect(Collectors.toList());
        // The ids are the same filtered set used for the two steps above.
        InValidExBillService.getInstance().markExBillHandled(billIds, "BAD");
    }
}
