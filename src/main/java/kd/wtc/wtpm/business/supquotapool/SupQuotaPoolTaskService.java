/*
 * Keeps the supplement-sign quota pools in step with the bills and sign cards: finds the pool of a
 * file and day, and counts each original bill entry, each list-data row of a batch bill, or each
 * sign card made invalid or effective, into the pool's occupied or used number as the operation
 * asks, at once or in the background.
 */
package kd.wtc.wtpm.business.supquotapool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * 补签额度池的查找与占用、使用数的更新
 */
public final class SupQuotaPoolTaskService {

    /**
     * Logs a warning for each sign item with no pool, an info line for each save, and the error of
     * a failed background update.
     */
    private static final Log LOG = LogFactory.getLog(SupQuotaPoolTaskService.class);

    /**
     * Entity read by loadPools and written back by updateQuotaPool.
     */
    private static final String POOL_ENTITY = "wtpm_supquotapool";

    /**
     * List-data entity read for batch bills; its rows are matched to bills by billid.
     */
    private static final String BATCH_INFO_ENTITY = "wtpm_supsignbatchinfo";

    /**
     * Shared monitor of updateQuotaPool, so two updates in the same JVM never interleave their
     * load, count and save of the pools and overwrite each other's numbers.
     */
    private static final Object LOCK = new Object();

    /**
     * 公共线程池；以方法引用传入，否则并行度为 1 时 CompletableFuture 会改用每任务一线程
     */
    private static final Executor COMMON_POOL = ForkJoinPool.commonPool()::execute;

    private SupQuotaPoolTaskService() {
    }

    /**
     * 按单据的补签次数更新额度池
     *
     * @param bills 单据
     * @param opKey 操作：submit 加占用，submiteffect 加已用，audit 占用转已用，unsubmit/discard/wfauditnotpass/wfrejecttosubmit 减占用
     * @param billType 单据类型，批量单按列表数据计数
     * @param sync 是否同步执行，否则在后台执行
     */
    public static void dispatchUpdateQuotaPoolTask(DynamicObject[] bills, String opKey,
                                                   SignCardBillTypeEnum billType, boolean sync) {
        // Null or empty input returns before any query, and in background mode no task is queued.
        if (bills == null || bills.length == 0) {
            return;
        }
        // Synchronous mode reads the sign items and saves the pools in the caller's thread, so any
        // exception reaches the caller.
        if (sync) {
            updateQuotaPool(signItems(bills, billType), opKey);
            return;
        }
        // In background mode signItems also runs on the pool thread, after this method has
        // returned; a failure is only logged with the operation key.
        CompletableFuture.runAsync(() -> {
            try {
                updateQuotaPool(signItems(bills, billType), opKey);
            } catch (Exception e) {
                LOG.error("SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask {} failed", opKey, e);
            }
        }, COMMON_POOL);
    }

    /**
     * 查询考勤档案的额度池
     *
     * @param attFileBoIds 考勤档案bo id
     * @return 额度池
     */
    public static List<DynamicObject> loadPools(Collection<Long> attFileBoIds) {
        // An empty collection returns an empty list without a query; a null collection throws
        // NullPointerException here.
        if (attFileBoIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("attfilebo", "in", new ArrayList<>(attFileBoIds));
        // Arrays.asList wraps the query result as a fixed-size list, so pools can be read but not
        // added or removed.
        return Arrays.asList(HRBaseServiceHelper.create(POOL_ENTITY).query("id", filter.toArray()));
    }

    /**
     * 找出考勤档案期间含该日（按天比较）的额度池
     *
     * @return 额度池，没有时为 null
     */
    public static DynamicObject matchPool(List<DynamicObject> pools, long attFileBoId, Date signDate) {
        // Scans in query order and returns the first pool of the file whose period holds the day,
        // e.g. file 100 on 2026-03-02 matches a pool of file 100 for 2026-03-01 to 2026-03-31,
        // while file 200, or 2026-04-10, gives null.
        return pools.stream()
            .filter(pool -> pool.getLong("attfilebo") == attFileBoId
                && WTCDateUtils.betweenDate(signDate, pool.getDate("startdate"), pool.getDate("enddate")))
            .findFirst().orElse(null);
    }

    /**
     * 单据的补签项：考勤档案bo id 与补签日期
     */
    private static List<Object[]> signItems(DynamicObject[] bills, SignCardBillTypeEnum billType) {
        // Each item is {Long file bo id, Date sign date}; updateQuotaPool casts by these
        // positions.
        List<Object[]> items = new ArrayList<>(16);
        // A batch bill counts one item per list-data row, and the change and cancel flags are not
        // checked on this path.
        if (billType == SignCardBillTypeEnum.SUPSIGN_BATCHBILL) {
            List<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
            DynamicObject[] rows = HRBaseServiceHelper.create(BATCH_INFO_ENTITY)
                .query("billid,attfile,signdate", new QFilter("billid", "in", billIds).toArray());
            for (DynamicObject row : rows) {
                // A row whose attfile.boid reads 0 falls back to attfile.id as its key.
                long boId = row.getLong("attfile.boid");
                items.add(new Object[] {boId != 0L ? boId : row.getLong("attfile.id"), row.getDate("signdate")});
            }
            return items;
        }
        for (DynamicObject bill : bills) {
            // Change and cancel bills add no items, so they never touch a pool.
            if (bill.getBoolean("ischange") || bill.getBoolean("iscancel")) {
                continue;
            }
            long boId = bill.getLong("attfile.id");
            // One item per entry: two entries on the same day count as 2.
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                items.add(new Object[] {boId, entry.getDate("signdate")});
            }
        }
        return items;
    }

    /**
     * 按补签项更新额度池，无额度池的项记日志后跳过
     *
     * @param items 补签项：考勤档案bo id 与补签日期
     * @param opKey 操作，同 dispatchUpdateQuotaPoolTask；另有原始卡 invalid 减已用、effect 加已用
     */
    public static void updateQuotaPool(List<Object[]> items, String opKey) {
        synchronized (LOCK) {
            // One query covers the distinct file ids of all items.
            List<DynamicObject> pools = loadPools(items.stream().map(item -> (Long) item[0]).collect(Collectors.toSet()));
            // Keys are instances taken from pools, so items matched to the same pool merge into
            // one count, kept in the order the pools are first matched.
            Map<DynamicObject, Long> counts = new LinkedHashMap<>();
            for (Object[] item : items) {
                DynamicObject pool = matchPool(pools, (Long) item[0], (Date) item[1]);
                // An unmatched item is skipped while the rest still count.
                if (pool == null) {
                    LOG.warn("SupQuotaPoolTaskService.updateQuotaPool no pool for attfilebo {} on {}", item[0], item[1]);
                    continue;
                }
                // E.g. three items of file 100 on March 2, 3 and 10 give pool 500 a count of 3.
                counts.merge(pool, 1L, Long::sum);
            }
            // submit adds to occupied, submiteffect and effect add to used, invalid subtracts from
            // used, audit moves the count from occupied to used, and any other key, including
            // null, subtracts from occupied. E.g. used 3, occupied 2 and audit with count 2 give
            // used 5 and occupied 0; invalid with count 1 on used 3 gives 2.
            counts.forEach((pool, count) -> {
                long used = pool.getLong("used");
                long occupied = pool.getLong("occupied");
                if ("submit".equals(opKey)) {
                    occupied += count;
                } else if ("submiteffect".equals(opKey) || "effect".equals(opKey)) {
                    used += count;
                } else if ("invalid".equals(opKey)) {
                    used -= count;
                } else if ("audit".equals(opKey)) {
                    occupied -= count;
                    used += count;
                } else {
                    occupied -= count;
                }
                // Both fields are written back even when the operation changed only one.
                pool.set("used", used);
                pool.set("occupied", occupied);
            });
            // Saves only when at least one pool matched, in one call, still under the lock.
            if (!counts.isEmpty()) {
                HRBaseServiceHelper.create(POOL_ENTITY).save(counts.keySet().toArray(new DynamicObject[0]));
                LOG.info("SupQuotaPoolTaskService.updateQuotaPool {} updated {} pools", opKey, counts.size());
            }
        }
    }
}
