/*
 * Adds a validator that reports every entry row whose access tag is empty. The check runs only
 * when the bill system parameter requires access tags. Bills flagged iscancel are skipped. The
 * entry checked depends on the type of the first bill in the batch.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;

/**
 * Description: 必填项目校验
 */

public final class ApplyMustInputCheckOp extends HRCoreBaseBillOp {
    /**
     * The message is a format string that receives the 1-based row number of the failing row.
     */
    private static final String ERROR_MSG = SupSignKDString.mustInputAccessTag();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // iscancel is loaded with the bills so the validator can read it to skip cancel bills.
        e.getFieldKeys().add("iscancel");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // With no bills there is nothing to check, and the validator returns before
                // reading dataEntities[0].
                if (dataEntities == null || dataEntities.length <= 0) {
                    return;
                }
                String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
                // Only the type of the first bill is read, so all bills in one call are assumed to
                // share it. wtpm_supsignpc and wtpm_supsignself use entryentity, and every other
                // type uses entryentitysupinfo.
                String entryKey = entityName.equals("wtpm_supsignpc") || entityName.equals("wtpm_supsignself") ? "entryentity" : "entryentitysupinfo";
                doValidate(entryKey);
            }

            /**
             * 补签申请单提交校验必填项目
             * @param entryKey 需要完成必填项校验的分录实体ID
             */
            private void doValidate(String entryKey) {
                BillSystemParam billSystemParam = SystemParamQueryUtil.getBillSystemParam();
                boolean mustInputAccessTag = billSystemParam.isAccessTag();
                // If the system parameter does not require access tags, no bill is checked and no
                // error is raised.
                if (!mustInputAccessTag) {
                    return;
                }
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // Cancel bills are skipped only when the type has iscancel and it is true;
                    // bills without the property are still checked.
                    if (dataEntity.getDataEntity().containsProperty("iscancel") && dataEntity.getDataEntity().getBoolean("iscancel")) {
                        continue;
                    }
                    DynamicObjectCollection entryColl = dataEntity.getDataEntity().getDynamicObjectCollection(entryKey);
                    for (int i = 0; i < entryColl.size(); i++) {
                        DynamicObject dy = entryColl.get(i);
                        String accessTag = dy.getString("accesstag");
                        if (HRStringUtils.isEmpty(accessTag)) {
                            // Every empty row adds its own error on the bill. For example, rows 0
                            // and 2 empty report rows 1 and 3.
                            addErrorMessage(dataEntity, String.format(Locale.ROOT, ERROR_MSG, i + 1));
                        }
                    }
                }
            }

        });
    }
}
