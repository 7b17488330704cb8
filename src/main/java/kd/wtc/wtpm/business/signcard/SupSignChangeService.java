/*
 * Makes supplement-sign change and cancel bills take effect. Each bill's entry rows are copied,
 * matched by seq, onto the entry rows of its parent bill, which is then saved. A bill whose parent
 * cannot be found is logged and skipped.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 补签变更、撤销单生效服务
 */
public final class SupSignChangeService {

    private static final Log LOG = LogFactory.getLog(SupSignChangeService.class);

    private static final SupSignChangeService INSTANCE = new SupSignChangeService();

    private static final String ENTRY = "entryentity";

    private SupSignChangeService() {
    }

    public static SupSignChangeService getInstance() {
        return INSTANCE;
    }

    /**
     * 变更、撤销单生效：分录值（含撤销状态）按 seq 复制到原单分录，并保存原单
     */
    public void changeEffectEvent(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long parentId = bill.getLong("parent");
            HRBaseServiceHelper helper = HRBaseServiceHelper.create(bill.getDataEntityType().getName());
            DynamicObject[] parents = parentId == 0L ? new DynamicObject[0]
                    : helper.loadDynamicObjectArray(new QFilter("id", "=", parentId).toArray());
            if (parents.length == 0) {
                LOG.warn("SupSignChangeService.changeEffectEvent bill {} has no parent {}", bill.getLong("id"), parentId);
                continue;
            }
            DynamicObject parent = parents[0];
            Map<Integer, DynamicObject> parentEntryBySeq = new HashMap<>(16);
            parent.getDynamicObjectCollection(ENTRY).forEach(entry -> parentEntryBySeq.put(entry.getInt("seq"), entry));
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
                DynamicObject parentEntry = parentEntryBySeq.get(entry.getInt("seq"));
                if (parentEntry != null) {
                    HRDynamicObjectUtils.copy(entry, parentEntry);
                }
            }
            helper.save(new DynamicObject[] {parent});
        }
    }
}
