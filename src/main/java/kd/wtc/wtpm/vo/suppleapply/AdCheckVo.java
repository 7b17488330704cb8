/*
 * Rule-check result of one supplement-sign entry: the bill and entry with their ids, whether the
 * check and its warning passed and their messages, and the matched rule and quota pool.
 */
package kd.wtc.wtpm.vo.suppleapply;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 补签分录的规则校验结果
 */
public class AdCheckVo {

    /**
     * 单据id
     */
    private long id;

    /**
     * 分录id
     */
    private long entryId;

    /**
     * 补签信息id
     */
    private long supSignInfoId;

    /**
     * 校验是否通过
     */
    private boolean checkPass = true;

    /**
     * 提示校验是否通过
     */
    private boolean checkWarningPass = true;

    /**
     * Message of a failed check, read together with checkPass; null until set.
     */
    private String errorMsg;

    /**
     * Message of a failed warning check, paired with checkWarningPass in the same way.
     */
    private String warnMsg;

    /**
     * 校验的单据
     */
    private DynamicObject billDy;

    /**
     * 校验的分录
     */
    private DynamicObject entryDy;

    /**
     * 匹配到的补签规则
     */
    private DynamicObject adRuleDy;

    /**
     * 匹配到的补签额度池
     */
    private DynamicObject supQuotaPool;

    /**
     * Bill id, 0 until set, as are entryId and supSignInfoId.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getSupSignInfoId() {
        return supSignInfoId;
    }

    public void setSupSignInfoId(long supSignInfoId) {
        this.supSignInfoId = supSignInfoId;
    }

    /**
     * Starts true, so an entry that no check marks counts as passed.
     */
    public boolean isCheckPass() {
        return checkPass;
    }

    public void setCheckPass(boolean checkPass) {
        this.checkPass = checkPass;
    }

    /**
     * Also starts true and is kept apart from checkPass, so an entry can pass the check and still
     * fail the warning.
     */
    public boolean isCheckWarningPass() {
        return checkWarningPass;
    }

    public void setCheckWarningPass(boolean checkWarningPass) {
        this.checkWarningPass = checkWarningPass;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getWarnMsg() {
        return warnMsg;
    }

    public void setWarnMsg(String warnMsg) {
        this.warnMsg = warnMsg;
    }

    /**
     * Returns the stored reference itself, so changes made through it reach the object the caller
     * holds; the same holds for the entry, rule and pool getters.
     */
    public DynamicObject getBillDy() {
        return billDy;
    }

    public void setBillDy(DynamicObject billDy) {
        this.billDy = billDy;
    }

    public DynamicObject getEntryDy() {
        return entryDy;
    }

    public void setEntryDy(DynamicObject entryDy) {
        this.entryDy = entryDy;
    }

    public DynamicObject getAdRuleDy() {
        return adRuleDy;
    }

    public void setAdRuleDy(DynamicObject adRuleDy) {
        this.adRuleDy = adRuleDy;
    }

    /**
     * Null until a pool is set.
     */
    public DynamicObject getSupQuotaPool() {
        return supQuotaPool;
    }

    public void setSupQuotaPool(DynamicObject supQuotaPool) {
        this.supQuotaPool = supQuotaPool;
    }
}
