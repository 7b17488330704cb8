package kd.wtc.wtpm.enums;

/**
 * 补签单据类型
 */
public enum SignCardBillTypeEnum {
    /**
     * 为他人申请的补签单
     */
    OTHER_BILL,
    /**
     * 为本人申请的补签单
     */
    SELF_BILL,
    /**
     * 批量补签单
     */
    SUPSIGN_BATCHBILL
}
