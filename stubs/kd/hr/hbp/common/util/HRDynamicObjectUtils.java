// Stand-in for the HR platform's HRDynamicObjectUtils: copies the values of one row onto another.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /**
     * 复制除 id 外的全部属性
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.copy().getValues().forEach((key, value) -> {
            if (!"id".equals(key)) {
                target.set(key, value);
            }
        });
    }
}
