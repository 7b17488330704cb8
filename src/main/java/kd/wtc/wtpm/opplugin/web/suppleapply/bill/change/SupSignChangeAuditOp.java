/*
 * Lets approved change bills take effect. The operation asks for originalid and iscancel to be
 * loaded along with the bill. After the transaction it passes only bills whose billstatus is C to
 * the change service.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill.change;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.wtc.wtpm.business.signcard.SupSignChangeService;
import kd.wtc.wtpm.opplugin.web.suppleapply.bill.SupSignOp;

/**
 * Description: 变更单审核
 *
 */
 public final class SupSignChangeAuditOp extends SupSignOp
 {
	 @Override
	 public void onPreparePropertys(PreparePropertysEventArgs e) {
		 super.onPreparePropertys(e);
		 e.getFieldKeys().add("originalid");
		 e.getFieldKeys().add("iscancel");
	 }

	 @Override
     public void endOperationTransaction(EndOperationTransactionArgs args) {
		 super.endOperationTransaction(args);
		 // Null or empty input returns early. A batch with no bill in status C is still passed on,
		 // as an empty array.
		 if (args.getDataEntities() == null || args.getDataEntities().length <= 0) {
			 return;
		 }
		 DynamicObject[] auditedPassDys = Arrays.stream(args.getDataEntities()).filter(dy -> "C".equals(dy.get("billstatus"))).toArray(DynamicObject[]::new);
		 SupSignChangeService.getInstance().changeEffectEvent(auditedPassDys);
	 }
 }
