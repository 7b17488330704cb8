// Stand-in for the attendance base service's business utilities of operation plug-ins.
package kd.wtc.wtbs.business.util;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public final class WtbsBusinessUtils {

    private WtbsBusinessUtils() {
    }

    /**
     * 把单据类型的全部字段加入操作要加载的字段（已有的不重复加入）
     */
    public static void onPreparePropertys(PreparePropertysEventArgs args, MainEntityType entityType) {
        if (entityType == null) {
            return;
        }
        for (String fieldKey : entityType.getAllFields().keySet()) {
            if (!args.getFieldKeys().contains(fieldKey)) {
                args.getFieldKeys().add(fieldKey);
            }
        }
    }
}
