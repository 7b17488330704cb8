/*
 * Localized user texts of the original sign cards, loaded through ResManager. attFileDisCard names
 * the discarded attendance file that keeps a card from taking effect.
 */
package kd.wtc.wtpm.common.sign.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 原始卡多语言文本
 */
public final class SignCardKDString {

    private SignCardKDString() {
    }

    /**
     * 考勤档案已废弃，原始卡不能生效
     *
     * @param name 考勤档案名称
     */
    public static String attFileDisCard(String name) {
        return String.format(ResManager.loadKDString("考勤档案“%s”已废弃，无法生效。", "SignCardKDString_0",
                "wtc-wtpm-common", new Object[0]), name);
    }
}
