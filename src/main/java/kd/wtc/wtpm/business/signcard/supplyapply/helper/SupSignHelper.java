/*
 * Data helpers for supplement-sign bills. They load the quota pool snapshots (wtpm_adpoolsnap),
 * read and delete the list data of batch bills (wtpm_supsignbatchinfo), and set the valid flag of
 * a bill's list data. Each change drops those bills' rows from the cache of SignCardBatchService.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;

/**
 * 补签数据帮助类
 */
public final class SupSignHelper {

    private static final String BATCH_LIST_ENTITY = "wtpm_supsignbatchinfo";

    private SupSignHelper() {
    }

    /**
     * 补签额度池快照
     */
    public static HRBaseServiceHelper getAdPoolSnapServiceHelper() {
        return HRBaseServiceHelper.create("wtpm_adpoolsnap");
    }

    public static DynamicObject[] loadAdPoolSnapByBillIds(Collection<Long> billIds) {
        return getAdPoolSnapServiceHelper().loadDynamicObjectArray(new QFilter("billid", "in", billIds).toArray());
    }

    /**
     * 批量补签单的列表数据
     *
     * @param billIds 单据id
     * @param isValid 取 isvalid 为该值的行
     * @param filter 附加条件，可为 null
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(Collection<Long> billIds, boolean isValid, QFilter filter) {
        return SignCardBatchService.queryListData(BATCH_LIST_ENTITY, billIds).stream()
                .filter(row -> row.getBoolean("isvalid") == isValid)
                .filter(row -> filter == null || filter.test(row))
                .collect(Collectors.toList());
    }

    /**
     * 删除批量补签单的列表数据
     */
    public static void deleteSupSignDetail(Collection<Long> billIds) {
        HRBaseServiceHelper.create(BATCH_LIST_ENTITY).deleteByFilter(new QFilter("billid", "in", billIds).toArray());
        SignCardBatchService.removeListDataCache(BATCH_LIST_ENTITY, billIds);
    }

    /**
     * 设置单据列表数据的有效标识
     */
    public static void updateSupSignListDataIsValid(String listEntity, Collection<Long> billIds, boolean isValid) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = HRBaseServiceHelper.create(listEntity);
        DynamicObject[] rows = helper.loadDynamicObjectArray(new QFilter("billid", "in", billIds).toArray());
        for (DynamicObject row : rows) {
            row.set("isvalid", isValid);
        }
        helper.save(rows);
        SignCardBatchService.removeListDataCache(listEntity, billIds);
    }
}
