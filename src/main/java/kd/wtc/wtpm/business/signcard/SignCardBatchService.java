/*
 * Services for batch supplement-sign and sign-card bills. billIsMulPri tells whether a bill's signs
 * are entered per person. A bill's list data (one row per person and sign) is read through a cache
 * keyed by list entity and bill id that hands out copies; whoever changes the rows drops the cache
 * of those bills.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量签卡单服务，并维护单据列表数据（每人每次签卡一行）的缓存
 */
public final class SignCardBatchService {

    private static final Log LOG = LogFactory.getLog(SignCardBatchService.class);

    /**
     * 列表数据缓存：列表实体#单据id -> 该单据的列表数据行
     */
    private static final Map<String, List<DynamicObject>> LIST_DATA_CACHE = new ConcurrentHashMap<>(16);

    private SignCardBatchService() {
    }

    /**
     * 单据是否按人逐条录入补签信息
     */
    public static boolean billIsMulPri(DynamicObject bill) {
        Object multiPri = bill.get("entryentitymultipri");
        return multiPri instanceof Collection && !((Collection<?>) multiPri).isEmpty();
    }

    /**
     * 移除单据的列表数据缓存，之后读取到的是已提交的数据
     *
     * @param bills 单据
     * @param entryKey 单据的补签信息分录
     * @param entity 列表实体
     */
    public static void batchRemoveEntryCache(DynamicObject[] bills, String entryKey, String entity) {
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        removeListDataCache(entity, billIds);
        LOG.info("SignCardBatchService.batchRemoveEntryCache entry:{}, entity:{}, billIds:{}", entryKey, entity, billIds);
    }

    /**
     * 经缓存读取单据的列表数据（副本）
     */
    public static List<DynamicObject> queryListData(String entity, Collection<Long> billIds) {
        List<DynamicObject> rows = new ArrayList<>(16);
        if (billIds == null || billIds.isEmpty()) {
            return rows;
        }
        Set<Long> missBillIds = new LinkedHashSet<>(billIds.size());
        for (Long billId : billIds) {
            List<DynamicObject> cached = LIST_DATA_CACHE.get(cacheKey(entity, billId));
            if (cached == null) {
                missBillIds.add(billId);
            } else {
                cached.forEach(row -> rows.add(row.copy()));
            }
        }
        if (!missBillIds.isEmpty()) {
            DynamicObject[] loaded = HRBaseServiceHelper.create(entity).query("id", new QFilter("billid", "in", missBillIds).toArray());
            Map<Long, List<DynamicObject>> rowsByBill = Arrays.stream(loaded).collect(Collectors.groupingBy(row -> row.getLong("billid")));
            rowsByBill.forEach((billId, billRows) -> {
                LIST_DATA_CACHE.put(cacheKey(entity, billId), List.copyOf(billRows));
                billRows.forEach(row -> rows.add(row.copy()));
            });
        }
        return rows;
    }

    /**
     * 移除单据的列表数据缓存
     */
    public static void removeListDataCache(String entity, Collection<Long> billIds) {
        if (billIds != null) {
            billIds.forEach(billId -> LIST_DATA_CACHE.remove(cacheKey(entity, billId)));
        }
    }

    /**
     * 清空列表数据缓存，宿主开始新的一次操作时调用
     */
    public static void clearListDataCache() {
        LIST_DATA_CACHE.clear();
    }

    private static String cacheKey(String entity, Long billId) {
        return entity + "#" + billId;
    }
}
