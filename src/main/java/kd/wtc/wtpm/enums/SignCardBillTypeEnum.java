/*
 * Types of supplement-sign bill: for others, for oneself, and batch. The quota pool update reads
 * a batch bill's signs from its list data and the other bills' signs from their entries.
 */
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
