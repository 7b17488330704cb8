/*
 * After sign-card bills are unsubmitted, resolves the list entity tied to "wtpm_signcard" and
 * passes it to SupSignHelper.updateSupSignListDataIsValid, together with every bill id in the
 * batch and the value true.
 */
package kd.wtc.wtpm.opplugin.web.signcardapply.bill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.signcard.task.BillApplyTaskFactoryService;

public final class SignCardApplyUnSubmitOp extends HRCoreBaseBillOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        List<Long> billIdList = Arrays.stream(args.getDataEntities()).map(
                item -> item.getLong("id")).collect(Collectors.toList());
        // The list entity id is resolved on each call from the bill key rather than held in a
        // field.
        String billListEntityId = BillApplyTaskFactoryService.getBillListEntityId("wtpm_signcard");
        SupSignHelper.updateSupSignListDataIsValid(billListEntityId, billIdList, true);
    }

}
