/*
 * Constants of the original sign cards. It holds the id of the source that marks a card as
 * imported.
 */
package kd.wtc.wtpm.common.sign.constants;

/**
 * 原始卡常量
 */
public interface SignCardConstants {

    /**
     * 原始卡来源：导入
     */
    Long SOURCE_IMPORT_ID = 1020L;
}
