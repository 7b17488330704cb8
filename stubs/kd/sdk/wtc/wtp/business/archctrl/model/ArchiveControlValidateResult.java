// Stand-in for the attendance SDK's archive-control result: why and where one item failed.
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.Date;

public class ArchiveControlValidateResult {

    /**
     * 0：考勤周期已封存；1：已超过截止时间
     */
    private final int validateType;

    private final ArchiveControlItem item;

    private final DateRange failDateRange;

    private final Date storageTo;

    private final Date deadline;

    public ArchiveControlValidateResult(int validateType, ArchiveControlItem item, DateRange failDateRange,
        Date storageTo, Date deadline) {
        this.validateType = validateType;
        this.item = item;
        this.failDateRange = failDateRange;
        this.storageTo = storageTo;
        this.deadline = deadline;
    }

    public int getValidateType() {
        return validateType;
    }

    public ArchiveControlItem getItem() {
        return item;
    }

    public Long getDataIndex() {
        return item.getDataIndex();
    }

    public Long getAttFileBoId() {
        return item.getAttFileBoId();
    }

    public DateRange getFailDateRange() {
        return failDateRange;
    }

    public Date getStorageTo() {
        return storageTo;
    }

    public Date getDeadline() {
        return deadline;
    }
}
