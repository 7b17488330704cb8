/*
 * Prepares supplement-card change bills before the transaction, choosing the steps by operation
 * key. The submit and submiteffect keys stamp the submit date. The save, submit and submiteffect
 * keys set the model id on each bill's entryentity rows.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.opplugin.web.suppleapply.bill.SupSignOp;

/**
 * Description: 变更单提交并生效
 *
 */
 public final class SupSignSubmitChangeEffectOp extends SupSignOp
 {
	 private static final Log LOG = LogFactory.getLog(SupSignSubmitChangeEffectOp.class);

	 @Override
     public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		 super.beforeExecuteOperationTransaction(args);

		 final String operateKey = args.getOperationKey();
		 // Keys other than submit and submiteffect leave the submit date unchanged, so save sets
		 // no submit date.
		 switch(operateKey) {
			 case "submit":
			 case "submiteffect":
				 SignCardCommonService.setSubmitDate(args.getDataEntities());
				 break;
			 default:
				 break;
		 }

		 for (DynamicObject dynamicObject : args.getDataEntities()) {
			 if ("save".equals(operateKey) || "submiteffect".equals(operateKey) || "submit".equals(operateKey)) {
				 BillCommonService.getInstance().setModelId(dynamicObject, true, "entryentity");
			 }
		 }
	 }
 }
