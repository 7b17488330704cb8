/*
 * After a sign-card delete transaction ends, collects the ids of the deleted bills and removes the
 * sign-card data tied to them through SignCardApplyHelper; nothing runs before or during the
 * transaction.
 */
package kd.wtc.wtpm.opplugin.web.signcardapply.bill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.wtc.wtpm.business.signcard.signcardapply.helper.SignCardApplyHelper;

public final class SignCardApplyDeleteOp extends HRCoreBaseBillOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        final DynamicObject[] dataEntities = args.getDataEntities();
        final List<Long> billIdList = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
        // The helper is skipped when the operation carried no bills.
        if (!CollectionUtils.isEmpty(billIdList)) {
            //删除签卡数据
            SignCardApplyHelper.deleteSignCardList(billIdList);
        }
    }
}
