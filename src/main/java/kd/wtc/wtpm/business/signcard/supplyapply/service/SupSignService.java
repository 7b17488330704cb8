/*
 * Supplement-sign bill service: gives a bill and its entry rows ids before they are checked, and,
 * as ISupSignService, gives back or takes a quota pool use when original sign cards are made
 * invalid or effective.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;

/**
 * 补签单服务
 */
public final class SupSignService implements ISupSignService {

    private static final Log LOG = LogFactory.getLog(SupSignService.class);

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
        List<DynamicObject> pools = SupQuotaPoolTaskService.loadPools(
            Arrays.stream(signCards).map(signCard -> signCard.getLong("attfilebo.id")).collect(Collectors.toSet()));
        long change = "0".equals(opType) ? -1L : 1L;
        Set<DynamicObject> changedPools = new LinkedHashSet<>(pools.size());
        for (DynamicObject signCard : signCards) {
            DynamicObject pool = SupQuotaPoolTaskService.matchPool(pools, signCard.getLong("attfilebo.id"), signCard.getDate("signpoint"));
            if (pool == null) {
                LOG.warn("SupSignService.signCardValidOpUpdateSupQuotaPool no pool for signcard {}", signCard.getLong("id"));
                continue;
            }
            pool.set("used", pool.getLong("used") + change);
            changedPools.add(pool);
        }
        if (!changedPools.isEmpty()) {
            HRBaseServiceHelper.create("wtpm_supquotapool").save(changedPools.toArray(new DynamicObject[0]));
        }
        LOG.info("SupSignService.signCardValidOpUpdateSupQuotaPool opType:{}, pools:{}", opType, changedPools.size());
    }
}
