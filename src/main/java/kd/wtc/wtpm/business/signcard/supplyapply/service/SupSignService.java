/*
 * Supplement-sign bill service: gives a bill and its entry rows ids before they are checked, and,
 * as ISupSignService, gives back or takes a quota pool use when original sign cards are made
 * invalid or effective.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.service;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;

/**
 * 补签单服务
 */
public final class SupSignService implements ISupSignService {

    /**
     * 单据及其补签分录行没有 id 时分配 id
     */
    public static void fillDyId(DynamicObject bill) {
        if (bill.getLong("id") == 0L) {
            bill.set("id", ID.genLongId());
        }
        Object entries = bill.get("entryentity");
        if (entries instanceof DynamicObjectCollection) {
            for (DynamicObject entry : (DynamicObjectCollection) entries) {
                if (entry.getLong("id") == 0L) {
                    entry.set("id", ID.genLongId());
                }
            }
        }
    }

    @Override
    public void signCardValidOpUpdateSupQuotaPool(Set<Long> signCardIds, String opType) {
        DynamicObject[] signCards = HRBaseServiceHelper.create("wtpm_signcard")
            .query("id,attfilebo,signpoint", new QFilter("id", "in", signCardIds).toArray());
        List<Object[]> items = Arrays.stream(signCards)
            .map(signCard -> new Object[] {signCard.getLong("attfilebo.id"), signCard.getDate("signpoint")})
            .collect(Collectors.toList());
        SupQuotaPoolTaskService.updateQuotaPool(items, "0".equals(opType) ? "invalid" : "effect");
    }
}
