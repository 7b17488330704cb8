// Stand-in for the attendance base service's invalid-exception bill record: one bill (or bill entry) held by archive control.
package kd.wtc.wtp.common.model.invalidexbill;

import java.util.Date;

public class InValidExBillDto {

    private Long orgId;

    private String billno;

    /**
     * 单据类型，如 AD（补签单）、BAD（批量补签单）、SC（签卡申请单）
     */
    private String billtype;

    private Long billid;

    /**
     * 分录 id；0 表示整张单据
     */
    private Long billentryid;

    private Long attfilebo;

    private Long attfilevid;

    private String exinfo;

    private Date startdate;

    private Date enddate;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public Long getBillid() {
        return billid;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public Long getBillentryid() {
        return billentryid;
    }

    public void setBillentryid(Long billentryid) {
        this.billentryid = billentryid;
    }

    public Long getAttfilebo() {
        return attfilebo;
    }

    public void setAttfilebo(Long attfilebo) {
        this.attfilebo = attfilebo;
    }

    public Long getAttfilevid() {
        return attfilevid;
    }

    public void setAttfilevid(Long attfilevid) {
        this.attfilevid = attfilevid;
    }

    public String getExinfo() {
        return exinfo;
    }

    public void setExinfo(String exinfo) {
        this.exinfo = exinfo;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }
}
