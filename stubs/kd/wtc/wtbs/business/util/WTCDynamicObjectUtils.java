// Stand-in for the attendance base service's DynamicObject utilities.
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class WTCDynamicObjectUtils {

    private WTCDynamicObjectUtils() {
    }

    /**
     * 基础资料字段的 id（对象或仅 id 均可）；数据或字段为空时为 0
     */
    public static long getBaseDataId(DynamicObject data, String key) {
        return data == null ? 0L : data.getLong(key + ".id");
    }
}
