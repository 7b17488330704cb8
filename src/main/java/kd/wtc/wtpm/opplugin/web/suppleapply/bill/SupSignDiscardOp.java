/*
 * Handles discarding of supplementary-sign applications. Before the transaction it records the ids
 * of bills still in status AP. After the transaction, only those bills get a quota pool "discard"
 * update and have their invalid-exception records marked handled with "AD". Bills in any other
 * status are discarded with neither step.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * Description: 补签申请作废
 */
public final class SupSignDiscardOp extends SupSignOp {
    /**
     * 从审核中转为作废的待作废单据ID列表
     */
    private final Set<Long> auditPendingBillIdSet = new NullableConcurrentHashSet<>(16);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // Statuses are read before the transaction, so the status the bill had before the discard
        // is what selects it.
        if (args.getDataEntities() != null) {
            auditPendingBillIdSet.addAll(Arrays.stream(args.getDataEntities())
                    .filter(dy -> "AP".equals(dy.getString("billstatus")))
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // Only bills recorded as AP earlier are kept, matched by id.
        DynamicObject[] dynamicObjects = Arrays.stream(args.getDataEntities())
                .filter(dy -> auditPendingBillIdSet.contains(dy.getLong("id")))
                .toArray(DynamicObject[]::new);
        // This runs even when no bill was in AP, so the dispatch and the handled mark can receive
        // an empty array or list.
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(
                dynamicObjects, "discard", SignCardBillTypeEnum.OTHER_BILL, true);
        List<Long> billIds = Arrays.stream(dynamicObjects).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        InValidExBillService.getInstance().markExBillHandled(billIds, "AD");
    }

}
