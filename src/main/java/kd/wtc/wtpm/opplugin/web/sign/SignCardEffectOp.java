/*
 * Adds the sign-card effect validator to this operation, so each record is checked against
 * attendance files with usable status "-1" before it takes effect.
 */
package kd.wtc.wtpm.opplugin.web.sign;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtpm.common.sign.constants.SignCardConstants;
import kd.wtc.wtpm.opplugin.web.sign.validator.SignCardEffectValidator;

/**
 * 签卡生效操作插件
 **/
public final class SignCardEffectOp extends HRDataBaseOp implements SignCardConstants {


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new SignCardEffectValidator());
    }

}
