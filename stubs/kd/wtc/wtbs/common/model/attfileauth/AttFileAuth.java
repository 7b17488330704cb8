// Stand-in for the attendance base service's permission view of a file: its bo id and current version.
package kd.wtc.wtbs.common.model.attfileauth;

import kd.bos.dataentity.entity.DynamicObject;

public class AttFileAuth {

    private final Long attFileBoId;

    /**
     * 档案当前版本（wtp_attfilebase 行）
     */
    private final DynamicObject attFile;

    public AttFileAuth(Long attFileBoId, DynamicObject attFile) {
        this.attFileBoId = attFileBoId;
        this.attFile = attFile;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public DynamicObject getAttFile() {
        return attFile;
    }
}
