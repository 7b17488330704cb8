/*
 * Fills defaults on the supplement-card bill's detail rows before the save transaction runs. The
 * validator registered here receives the inherited adCheckVoOpList and appends its AdCheckVo
 * results to that same list. By the time beforeExecuteOperationTransaction runs, the list holds
 * the attendance rule found for each detail row. setBillDefaultInfo then copies the attendance
 * policy that matches the row's apply reason, and marks rows that have no source as manually
 * entered.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.predata.wtbd.PreDataSignSource;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtpm.opplugin.web.suppleapply.validator.SupSignValidator;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * description: 补卡单保存操作
 *
 */
public final class  SupSignSaveOp extends SupSignOp {

    private static final Log LOG = LogFactory.getLog(SupSignSaveOp.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs addValidatorsEventArgs) {
        // Passing the shared list, rather than using the no-argument constructor, is what lets
        // setBillDefaultInfo see the validator's results.
        addValidatorsEventArgs.addValidator(new SupSignValidator(adCheckVoOpList));
    }

    /**
     * 操作前事件
     * @param args 参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 设置补卡信息的默认映射信息
        this.setBillDefaultInfo(dataEntities);
    }

    /**
     * 设置补卡的默认信息，考勤政策，补卡来源
     *
     * @param dataEntities 数据集
     */
    private void setBillDefaultInfo(DynamicObject[] dataEntities) {
        // With no check results there is no rule to map, so every row is left unchanged.
        if (WTCCollections.isEmpty(adCheckVoOpList)) {
            return;
        }

        // 生成补卡id，补卡关联考勤规则map
        Map<Long, DynamicObject> adCheckVoMap = adCheckVoOpList.stream().filter(item -> item.getAdRuleDy() != null)
                .collect(Collectors.toMap(AdCheckVo::getSupSignInfoId, AdCheckVo::getAdRuleDy, (v1, v2) -> v1));

        // Rows are matched to rules by detail row id, which is the map key. Results without a rule
        // were dropped, and if two results share an id the merge function keeps the first rule.
        for (DynamicObject billDy : dataEntities) {
            // 补卡单明细
            DynamicObjectCollection adInfoColl = billDy.getDynamicObjectCollection("entryentity");

            for (DynamicObject adInfoDy : adInfoColl) {
                long id = adInfoDy.getLong("id");
                DynamicObject adRuleDy = adCheckVoMap.get(id);
                // A row with no result, or whose result had no rule, is skipped entirely, so its
                // source is not defaulted either.
                if (adRuleDy == null) {
                    continue;
                }

                // 补卡原因Id
                long  reasonId = WTCDynamicObjectUtils.getBaseDataId(adInfoDy, "applyreason");
                // Rows without an apply reason also skip the source default below.
                if (0L == reasonId) {
                    continue;
                }

                // 补卡规则分录
                DynamicObjectCollection reasonPolicyDyColl = adRuleDy.getDynamicObjectCollection("entryentity");
                // The first rule entry whose reason equals the row's reason supplies the policy.
                // With no match, attpolicy keeps whatever value it had.
                Optional<DynamicObject> first = reasonPolicyDyColl.stream()
                        .filter(item -> reasonId == WTCDynamicObjectUtils.getBaseDataId(item, "reason"))
                        .findFirst();

                // 设置考勤政策
                first.ifPresent(dynamicObject -> adInfoDy
                        .set("attpolicy", WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "attpolicy")));

                // 补卡来源
                long sourceId = WTCDynamicObjectUtils.getBaseDataId(adInfoDy, "source");
                // Only a zero source id is replaced, so a source already set on the row is kept.
                if (0L == sourceId) {
                    // 人工填写
                    adInfoDy.set("source", PreDataSignSource.PD_1010_S);
                }
            }
        }
    }
}
