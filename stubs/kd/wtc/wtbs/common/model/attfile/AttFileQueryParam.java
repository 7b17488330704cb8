// Stand-in for the attendance base service's file query parameter: which wtp_attfilebase rows to read.
package kd.wtc.wtbs.common.model.attfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;

/**
 * 考勤档案查询参数；值为 null 的条件不参与过滤
 */
public class AttFileQueryParam {

    public static final String usuallyProperties = "id,boid,number,name,empnumber,employee.id,employee.empnumber,"
        + "org.id,startdate,enddate,usablestatus,iscurrentversion,atttag.attendstatus";

    private String properties = usuallyProperties;

    private QFilter filter;

    private Set<Long> setBoIds;

    private Set<String> usableStatus = new HashSet<>(Collections.singleton("1"));

    private Set<String> attStatus = new HashSet<>(Collections.singleton(AttStatusEnum.ATT_NORMAL.getCode()));

    private Boolean beCurrent;

    /**
     * 是否校验权限（此处无权限模型，不起作用）
     */
    private Boolean authCheck = Boolean.TRUE;

    public AttFileQueryParam() {
    }

    public AttFileQueryParam(String properties, QFilter filter) {
        this.properties = properties;
        this.filter = filter;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public QFilter getFilter() {
        return filter;
    }

    public Set<Long> getSetBoIds() {
        return setBoIds;
    }

    public void setSetBoIds(Set<Long> setBoIds) {
        this.setBoIds = setBoIds;
    }

    public Set<String> getUsableStatus() {
        return usableStatus;
    }

    public void setUsableStatus(Set<String> usableStatus) {
        this.usableStatus = usableStatus;
    }

    public Set<String> getAttStatus() {
        return attStatus;
    }

    public void setAttStatus(Set<String> attStatus) {
        this.attStatus = attStatus;
    }

    public Boolean getBeCurrent() {
        return beCurrent;
    }

    public void setBeCurrent(Boolean beCurrent) {
        this.beCurrent = beCurrent;
    }

    public void setAuthCheck(Boolean authCheck) {
        this.authCheck = authCheck;
    }
}
