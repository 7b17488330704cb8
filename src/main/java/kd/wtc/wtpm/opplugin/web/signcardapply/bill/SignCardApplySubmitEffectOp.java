/*
 * After a sign-card submit-and-effect transaction ends, sends the inherited billIdList to the
 * asynchronous SignCardGenPunchCardTask, the same task the audit operation dispatches.
 */
package kd.wtc.wtpm.opplugin.web.signcardapply.bill;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.signcard.job.BillJobDispatchService;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

public final class SignCardApplySubmitEffectOp extends SignCardApplyOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // 生成补卡任务
        AdDispatchTaskParam param = new AdDispatchTaskParam();
        param.setClassName("kd.wtc.wtpm.business.signcard.job.SignCardGenPunchCardTask");
        // billIdList comes from SignCardApplyOp and is used as the superclass left it, with no
        // status filter applied here.
        param.setDataIds(Sets.newHashSet(billIdList));
        param.setSync(false);
        BillJobDispatchService.dispatchBillTask(param);
    }

}
