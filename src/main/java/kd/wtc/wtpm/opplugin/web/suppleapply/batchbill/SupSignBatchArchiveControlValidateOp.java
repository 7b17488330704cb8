/*
 * Runs the archive check for supplementary sign batch bills. SupSignBatchArchiveControlValidator
 * shares validateInfoMap with this plugin. On "audit", bills the validator flagged are held at AP
 * and registered as invalid-archive bills. On "wtcreaudit", every bill is set to C and its records
 * are marked handled under "BAD". The logic matches the sign-card audit operation, with a
 * different handled tag and no punch-card dispatch.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;
import kd.wtc.wtpm.opplugin.web.sign.validator.SupSignBatchArchiveControlValidator;

/**
 * @Class: SupSignBatchArchiveControlValidateOp
 * @Description: 补签申请档案校验
 */
public final class SupSignBatchArchiveControlValidateOp extends SupSignBatchApplyCommonOp {

    /**
     * Filled by the validator and read under "wtp_invalidexbill"; the validator must run before
     * beginOperationTransaction for it to hold anything.
     */
    private final Map<String, Object> validateInfoMap = new NullableConcurrentHashMap<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        args.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
        args.getFieldKeys().addAll(billEntityType.getAllEntities().values().stream()
                .filter(entityType -> entityType instanceof EntryType)
                .map(entityType -> entityType.getName() + ".seq")
                .collect(Collectors.toList()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling super first keeps any validators the base classes register, and the archive
        // validator is added after them.
        super.onAddValidators(e);
        final SupSignBatchArchiveControlValidator supSignBatchArchiveControlValidator = new SupSignBatchArchiveControlValidator();
        supSignBatchArchiveControlValidator.setValidateInfoMap(validateInfoMap);
        e.addValidator(supSignBatchArchiveControlValidator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        //存在非法档案的单据保持审核中，并登记非法档案单据
        if (StringUtils.equalsAny(args.getOperationKey(), "audit")) {
            // If nothing, or something other than a List, is stored, no bill is held back.
            final Object exBillObjs = this.validateInfoMap.get("wtp_invalidexbill");
            if (exBillObjs instanceof List) {
                List<InValidExBillDto> inValidExBillDtos = (List<InValidExBillDto>) exBillObjs;
                final Set<Long> billIdSet = inValidExBillDtos.stream()
                        .map(InValidExBillDto::getBillid).collect(Collectors.toSet());
                //更新单据状态->审核中
                Arrays.stream(args.getDataEntities()).filter(billDy -> billIdSet.contains(billDy.getLong("id")))
                        .forEach(billDy -> billDy.set("billstatus", "AP"));
                // Registered inside the transaction, so it rolls back along with the status
                // change.
                InValidExBillService.getInstance().addExBills(inValidExBillDtos);
            }
        } else if (StringUtils.equalsAny(args.getOperationKey(), "wtcreaudit")) {
            //中转审核通过后，变为已审核,直接修改billstatus,未走已审核操作
            for (DynamicObject dataEntity : args.getDataEntities()) {
                dataEntity.set("billstatus", "C");
            }
            List<Long> billIds = Arrays.stream(args.getDataEntities())
                    .map(dataEntity -> dataEntity.getLong("id"))
                    .collect(Collectors.toList());
            // All bills in the batch are marked handled under "BAD", matching the C status given
            // above.
            InValidExBillService.getInstance().markExBillHandled(billIds, "BAD");
        }
    }


}
