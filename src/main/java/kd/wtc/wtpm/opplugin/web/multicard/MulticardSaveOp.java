/*
 * Adds MulticardSaveValidator to the save only when the option variable hrinvokerparam#operate
 * equals migrationValidate or syncData. Any other value, or a missing key, adds no validator here,
 * so ordinary saves never run the migration completion logic.
 */
package kd.wtc.wtpm.opplugin.web.multicard;

import java.util.Map;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtpm.opplugin.web.multicard.validator.MulticardSaveValidator;

/**
 *  Description:多卡考勤 保存事件操作插件
 */
public final class MulticardSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 仅迁移前校验或迁移后同步数据时添加校验器
        Map<String, String> variables = getOption().getVariables();
        boolean isTransSyncValidator = "migrationValidate".equals(variables.getOrDefault("hrinvokerparam#operate",null));
        boolean isTransSyncData ="syncData".equals(variables.getOrDefault("hrinvokerparam#operate",null));

        if(isTransSyncData || isTransSyncValidator){
            args.addValidator(new MulticardSaveValidator());
        }
    }
}
