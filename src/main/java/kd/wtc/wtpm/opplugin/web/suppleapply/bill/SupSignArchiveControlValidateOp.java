/*
 * Runs archive control checks for supplementary-sign applications and then acts on what they find.
 * A WTCSupApplyArchiveControlValidator is given validateMap, which it fills during validation.
 * beginOperationTransaction reads that map, so validation must run first. On audit, bills with
 * matching invalid-exception records are set to status AP and the records are added. On
 * wtcreaudit, every bill is set to C and its exception records are marked handled with "AD".
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;
import kd.wtc.wtpm.opplugin.web.sign.validator.WTCSupApplyArchiveControlValidator;

/**
 * 补签申请管控操作类 wtpm_supsign
 *
 */
public final class SupSignArchiveControlValidateOp extends SupSignOp {

    /**
     * validateMap is the only link between the validator and the transaction step. It lives on
     * this instance, so both must run on the same operation object.
     */
    private final Map<String, Object> validateMap = new NullableConcurrentHashMap<>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        WTCSupApplyArchiveControlValidator wtcSupApplyArchiveControlValidator = new WTCSupApplyArchiveControlValidator();
        wtcSupApplyArchiveControlValidator.setValidateInfoMap(validateMap);
        args.addValidator(wtcSupApplyArchiveControlValidator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        if (StringUtils.equalsAny(args.getOperationKey(), "audit")) {
            // 审核的时候，如果存在失效异常单据
            Object exBillObjs = validateMap.get("wtp_invalidexbill");
            // The instanceof test also covers an absent key, since null is not a List, so audit
            // goes on unchanged when no exception bills were found.
            if (exBillObjs instanceof List) {
                List<InValidExBillDto> inValidExBillDtos = (List<InValidExBillDto>) exBillObjs;
                // 单据数据处理
                Set<Long> billIdSet = inValidExBillDtos.stream().map(InValidExBillDto::getBillid).collect(Collectors.toSet());
                // Only bills whose id appears in the exception records get status AP. The rest
                // keep the status the audit gives them.
                Arrays.stream(args.getDataEntities()).filter(billDy -> billIdSet.contains(billDy.getLong("id"))).forEach(billDy -> {
                    billDy.set("billstatus", "AP");
                });

                // The exception records are added in the same step, after the bill statuses have
                // been set.
                InValidExBillService.getInstance().addExBills(inValidExBillDtos);
            }
        } else if (StringUtils.equalsAny(args.getOperationKey(), "wtcreaudit")) {
            // wtcreaudit sets every bill to C, whatever the validator found.
            for (DynamicObject dataEntity : args.getDataEntities()) {
                dataEntity.set("billstatus", "C");
            }
            List<Long> billIds = Arrays.stream(args.getDataEntities()).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
            // The exception records of all these bills are marked handled with the "AD" tag.
            InValidExBillService.getInstance().markExBillHandled(billIds, "AD");
        }
    }
}
