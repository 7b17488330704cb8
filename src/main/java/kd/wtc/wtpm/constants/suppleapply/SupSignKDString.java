/*
 * Localized user texts of the supplement-sign bills, loaded through ResManager: choose a person,
 * give at least one sign entry, and fill in the access tag of a numbered row.
 */
package kd.wtc.wtpm.constants.suppleapply;

import kd.bos.dataentity.resource.ResManager;

/**
 * 补签多语言文本
 */
public final class SupSignKDString {

    private SupSignKDString() {
    }

    public static String selectPerson() {
        return ResManager.loadKDString("请选择补卡人员。", "SupSignKDString_0", "wtc-wtpm-common", new Object[0]);
    }

    public static String mustOne() {
        return ResManager.loadKDString("至少有一条补卡信息。", "SupSignKDString_1", "wtc-wtpm-common", new Object[0]);
    }

    /**
     * 出入标识必填，格式参数为从 1 开始的行号
     */
    public static String mustInputAccessTag() {
        return ResManager.loadKDString("第%d行：请填写“出入标识”。", "SupSignKDString_2", "wtc-wtpm-common", new Object[0]);
    }
}
