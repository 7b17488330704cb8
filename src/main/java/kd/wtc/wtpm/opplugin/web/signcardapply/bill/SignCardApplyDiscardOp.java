/*
 * When sign-card bills are discarded, their invalid-archive records are marked handled under "SC"
 * at the start of the transaction, so that change commits or rolls back together with the discard
 * itself.
 */
package kd.wtc.wtpm.opplugin.web.signcardapply.bill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;

public final class SignCardApplyDiscardOp extends HRCoreBaseBillOp {

    private static final Log LOG = LogFactory.getLog(SignCardApplyDiscardOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        super.beginOperationTransaction(evt);
        // A null entity array means there is nothing to mark, so the service is not called.
        if (evt.getDataEntities() != null) {
            //将非法档案控制下的单据置为已处理
            final List<Long> billIds = Arrays.stream(evt.getDataEntities()).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // The id list is logged before the update so the affected bills can be traced.
            LOG.info("SignCardApplyDiscardOp.beginOperationTransaction.ids:{}", billIds);
            InValidExBillService.getInstance().markExBillHandled(billIds, "SC");
        }
    }
}
