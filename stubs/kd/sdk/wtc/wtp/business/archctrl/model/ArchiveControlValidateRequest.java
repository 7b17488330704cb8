// Stand-in for the attendance SDK's archive-control request: the items, the operate time and the check mode.
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveControlValidateRequest {

    private List<ArchiveControlItem> archiveControlItems = new ArrayList<>();

    private String bizType;

    private Date operateTime;

    /**
     * 为 true 时只校验封存，不校验截止时间
     */
    private boolean onlyCheckStorage;

    private final Map<String, Object> paramMap = new HashMap<>();

    public List<ArchiveControlItem> getArchiveControlItems() {
        return archiveControlItems;
    }

    public void setArchiveControlItems(List<ArchiveControlItem> archiveControlItems) {
        this.archiveControlItems = archiveControlItems;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public boolean isOnlyCheckStorage() {
        return onlyCheckStorage;
    }

    public void setOnlyCheckStorage(boolean onlyCheckStorage) {
        this.onlyCheckStorage = onlyCheckStorage;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }
}
