/*
 * After audit, sorts bills with status C into two groups. Bills that are neither cancel nor change
 * bills trigger a quota pool "audit" update. Cancel or change bills go to the supplementary-sign
 * change effect event. Bills not in status C reach neither path.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtpm.business.signcard.SupSignChangeService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * Description: 补签申请审核生效
 */
public final class SupSignAuditOp extends SupSignOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] supplyApplyDys = args.getDataEntities();
        // A null or empty batch returns before any filtering.
        if (supplyApplyDys == null || supplyApplyDys.length == 0) {
            return;
        }
        // 审核通过且非撤销、非变更单据时
        DynamicObject[] auditedPassDys = Arrays.stream(args.getDataEntities()).
                filter(dy -> "C".equals(dy.get("billstatus")))
                .filter(dy -> !dy.getBoolean("iscancel") && !dy.getBoolean("ischange")).toArray(DynamicObject[]::new);
        // The dispatch runs only when at least one bill qualifies, so an empty array is never
        // sent.
        if (auditedPassDys.length > 0) {
            SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(
                    auditedPassDys, "audit", SignCardBillTypeEnum.OTHER_BILL, true);
        }
        // 补签记录变更事件
        DynamicObject[] changeDys = Arrays.stream(args.getDataEntities()).
                filter(dy -> "C".equals(dy.get("billstatus")))
                .filter(dy -> dy.getBoolean("iscancel") || dy.getBoolean("ischange")).toArray(DynamicObject[]::new);
        // This group is the complement of the one above within status C, so no audited bill is
        // handled by both paths.
        if (changeDys.length > 0) {
            // 补签记录变更事件处理
            SupSignChangeService.getInstance().changeEffectEvent(changeDys);
        }
    }
}
