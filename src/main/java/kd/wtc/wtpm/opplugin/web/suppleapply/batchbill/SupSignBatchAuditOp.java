/*
 * After supplementary sign batch bills are audited, sends only the bills now in status C to the
 * quota pool update with action "audit"; bills left in any other status are skipped.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * 补签申请审核
 */
public final class SupSignBatchAuditOp extends SupSignBatchApplyCommonOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        final DynamicObject[] dataEntities = args.getDataEntities();
        //更新配额池数据
        if (dataEntities != null && dataEntities.length > 0) {
            // For example, bills A in C and B in AP give an array holding only A; if none is in C,
            // an empty array is still dispatched.
            DynamicObject[] auditPassDys = Arrays.stream(dataEntities).filter(dy -> "C".equals(dy.getString("billstatus"))).
                    toArray(DynamicObject[]::new);
            SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(auditPassDys, "audit", SignCardBillTypeEnum.SUPSIGN_BATCHBILL, false);
        }
    }
}
