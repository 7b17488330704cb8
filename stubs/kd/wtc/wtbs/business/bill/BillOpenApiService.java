// Stand-in for the attendance base service's OpenAPI bill helpers: fills files and checks change bills against stored originals.
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BillOpenApiService {

    private static final BillOpenApiService INSTANCE = new BillOpenApiService();

    private BillOpenApiService() {
    }

    public static BillOpenApiService getInstance() {
        return INSTANCE;
    }

    /**
     * 为未带档案版本（attfilebasef7）的单据补上档案：已带 attfile（档案 bo）时取其当前版本，否则取员工的当前可用版本；
     * 设置 attfile（bo id）、attfilebasef7（版本行），组织为空时取档案组织
     */
    public void setBillAttFileInfo(List<DynamicObject> bills) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attfilebase");
        for (DynamicObject bill : bills) {
            if (bill.get("attfilebasef7") != null) {
                if (bill.get("attfile") == null) {
                    bill.set("attfile_id", bill.getLong("attfilebasef7.boid"));
                }
                continue;
            }
            QFilter filter = new QFilter("iscurrentversion", "=", Boolean.TRUE).and("usablestatus", "=", "1");
            if (bill.getLong("attfile.id") != 0L) {
                filter.and("boid", "=", bill.getLong("attfile.id"));
            } else if (bill.getLong("employee.id") != 0L) {
                filter.and("employee", "=", bill.getLong("employee.id"));
            } else {
                continue;
            }
            DynamicObject[] versions = helper.query("id,boid,org", filter.toArray());
            if (versions.length == 0) {
                continue;
            }
            bill.set("attfile_id", versions[0].getLong("boid"));
            bill.set("attfilebasef7", versions[0]);
            if (bill.getLong("org.id") == 0L) {
                bill.set("org_id", versions[0].getLong("org.id"));
            }
        }
    }

    /**
     * 变更单（ischange）所引用的已存原单，键为原单 id 的字符串
     */
    public Map<String, DynamicObject> getExistBillInfo(ExtendedDataEntity[] dataEntities, String entryKey,
        String cancelKey) {
        Map<String, DynamicObject> originals = new HashMap<>();
        if (dataEntities == null || dataEntities.length == 0) {
            return originals;
        }
        Set<Long> parentIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
            .filter(bill -> bill.getBoolean("ischange")).map(bill -> bill.getLong("parent"))
            .filter(id -> id != 0L).collect(Collectors.toSet());
        if (parentIds.isEmpty()) {
            return originals;
        }
        String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
        for (DynamicObject original : new HRBaseServiceHelper(entityName).query("", new QFilter("id", "in", parentIds).toArray())) {
            originals.put(String.valueOf(original.getLong("id")), original);
        }
        return originals;
    }

    /**
     * 校验变更单：原单须存在且已审核（billstatus 为 C）；撤销单的每行分录须在原单中有同序号（seq）的分录。
     * 非变更单或无错误时返回 null
     */
    public List<String> changeBillCheck(ExtendedDataEntity dataEntity, String entryKey, String cancelKey,
        Map<String, DynamicObject> existBillInfo) {
        DynamicObject bill = dataEntity.getDataEntity();
        if (!bill.getBoolean("ischange")) {
            return null;
        }
        DynamicObject original = existBillInfo == null ? null : existBillInfo.get(String.valueOf(bill.getLong("parent")));
        List<String> errors = new ArrayList<>(2);
        if (original == null) {
            errors.add(ResManager.loadKDString("变更单对应的原单不存在。", "BillOpenApiService_0", "wtc-wtbs-business",
                new Object[0]));
            return errors;
        }
        if (!"C".equals(original.getString("billstatus"))) {
            errors.add(ResManager.loadKDString("原单未审核通过，不能变更。", "BillOpenApiService_1", "wtc-wtbs-business",
                new Object[0]));
        }
        if (bill.getBoolean(cancelKey)) {
            Set<Integer> originalSeqs = original.getDynamicObjectCollection(entryKey).stream()
                .map(entry -> entry.getInt("seq")).collect(Collectors.toSet());
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                if (!originalSeqs.contains(entry.getInt("seq"))) {
                    errors.add(String.format(ResManager.loadKDString("第%1$d行在原单中不存在，不能撤销。", "BillOpenApiService_2",
                        "wtc-wtbs-business", new Object[0]), entry.getInt("seq")));
                }
            }
        }
        return errors.isEmpty() ? null : errors;
    }
}
