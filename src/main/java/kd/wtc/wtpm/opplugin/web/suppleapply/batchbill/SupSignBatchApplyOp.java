/*
 * Base class of the submit operations of supplement-sign batch bills. It adds
 * SupSignBatchArchiveControlValidator to the validators of its parent.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.wtc.wtpm.opplugin.web.sign.validator.SupSignBatchArchiveControlValidator;

/**
 * 补签批量申请提交类操作基类：加入封存期校验
 */
public class SupSignBatchApplyOp extends SupSignBatchApplyCommonOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new SupSignBatchArchiveControlValidator());
    }
}
