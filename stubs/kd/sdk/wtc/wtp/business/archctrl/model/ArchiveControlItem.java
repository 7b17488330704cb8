// Stand-in for the attendance SDK's archive-control item: one data row of a file to check for a date range.
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ArchiveControlItem {

    private final Long dataIndex;

    private final Long attFileBoId;

    private final DateRange dateRange;

    private Long billId;

    private DynamicObject dataObj;

    private int seq;

    private ArchiveControlItem(Long dataIndex, Long attFileBoId, DateRange dateRange) {
        this.dataIndex = dataIndex;
        this.attFileBoId = attFileBoId;
        this.dateRange = dateRange;
    }

    /**
     * 按单日校验的条目
     *
     * @param dataIndex 数据标识（如分录 id），失败结果以此回查
     */
    public static ArchiveControlItem ofDay(Long dataIndex, Long attFileBoId, Date day) {
        return new ArchiveControlItem(dataIndex, attFileBoId, new DateRange(day, day));
    }

    public Long getDataIndex() {
        return dataIndex;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public void setDataObj(DynamicObject dataObj) {
        this.dataObj = dataObj;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
