package kd.wtc.wtpm.business.signcard.supplyapply.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;

/**
 * 补签单服务
 */
public final class SupSignService {

    private SupSignService() {
    }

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
}
