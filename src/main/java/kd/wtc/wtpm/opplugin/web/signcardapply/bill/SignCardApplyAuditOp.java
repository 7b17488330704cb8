/*
 * Handles audit-type operations on sign-card bills. A SignCardArchiveControlValidator is given the
 * shared validateMap, and whatever it leaves under "wtp_invalidexbill" decides, inside the
 * transaction, which bills are held at status AP and registered as invalid-archive bills. The
 * "wtcreaudit" operation instead sets every bill to C and marks its invalid-archive records
 * handled under "SC". After the transaction, the ids of bills that ended in C are sent to an
 * asynchronous punch-card generation task. Nothing in this class writes to the map, so the
 * validator must fill it before beginOperationTransaction reads it.
 */
package kd.wtc.wtpm.opplugin.web.signcardapply.bill;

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
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;
import kd.wtc.wtpm.business.signcard.job.BillJobDispatchService;
import kd.wtc.wtpm.opplugin.web.sign.validator.SignCardArchiveControlValidator;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

public final class SignCardApplyAuditOp extends SignCardApplyOp {
    /**
     * Written by the validator and read only under the key "wtp_invalidexbill", where a List of
     * InValidExBillDto is expected; it is per plugin instance, so it links that instance's
     * validator to its transaction hook.
     */
    private final Map<String, Object> validateMap = new NullableConcurrentHashMap<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Loads every field of the bill, plus each entry's row order through "entryName.seq"; for
        // example, an entry named X adds "X.seq".
        args.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
        args.getFieldKeys().addAll(billEntityType.getAllEntities().values().stream()
                .filter(entityType -> entityType instanceof EntryType)
                .map(entityType -> entityType.getName() + ".seq")
                .collect(Collectors.toList()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        final SignCardArchiveControlValidator signCardArchiveControlValidator = new SignCardArchiveControlValidator();
        signCardArchiveControlValidator.setValidateInfoMap(this.validateMap);
        args.addValidator(signCardArchiveControlValidator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        //存在非法档案的单据保持审核中，并登记非法档案单据
        if (StringUtils.equalsAny(args.getOperationKey(), "audit")) {
            if (this.validateMap != null) {
                final Object exBillObjs = this.validateMap.get("wtp_invalidexbill");
                // When the validator stored nothing, or stored something other than a List, no
                // bill is held back and nothing is registered.
                if (exBillObjs instanceof List) {
                    List<InValidExBillDto> inValidExBillDtos = (List<InValidExBillDto>) exBillObjs;
                    final Set<Long> billIdSet = inValidExBillDtos.stream()
                            .map(InValidExBillDto::getBillid).collect(Collectors.toSet());
                    //更新签卡单状态->审核中
                    Arrays.stream(args.getDataEntities()).filter(billDy -> billIdSet.contains(billDy.getLong("id")))
                            .forEach(billDy -> billDy.set("billstatus", "AP"));
                    // Registration runs inside the same transaction as the status change, so both
                    // commit or roll back together.
                    InValidExBillService.getInstance().addExBills(inValidExBillDtos);
                }
            }
        } else if (StringUtils.equalsAny(args.getOperationKey(), "wtcreaudit")) {
            //中转审核通过后，变为已审核
            for (DynamicObject dataEntity : args.getDataEntities()) {
                // Every bill in the batch gets C, whatever its current status.
                dataEntity.set("billstatus", "C");
            }
            List<Long> billIds = Arrays.stream(args.getDataEntities())
                    .map(dataEntity -> dataEntity.getLong("id"))
                    .collect(Collectors.toList());
            // Ids are taken from the same batch, so all these bills' invalid-archive records are
            // marked handled under "SC".
            InValidExBillService.getInstance().markExBillHandled(billIds, "SC");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // Replaces the inherited billIdList with only the bills whose status is C after the
        // transaction, so bills held at AP are left out; for example, ids 1, 2 and 3 with bill 2
        // held at AP give [1, 3].
        billIdList = Arrays.stream(args.getDataEntities()).filter(billDy -> "C".equals(billDy.getString("billstatus"))).map(
                item -> item.getLong("id")).collect(Collectors.toList());
        // 生成补卡任务
        AdDispatchTaskParam param = new AdDispatchTaskParam();
        param.setClassName("kd.wtc.wtpm.business.signcard.job.SignCardGenPunchCardTask");
        param.setDataIds(Sets.newHashSet(billIdList));
        param.setSync(false);
        // With sync false the task is only dispatched and is not awaited; if no bill ended in C,
        // it is still dispatched with an empty id set.
        BillJobDispatchService.dispatchBillTask(param);
    }
}
