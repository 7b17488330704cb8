// Stand-in for the attendance base service's file schedule kinds: each names the entity of its periods.
package kd.wtc.wtbs.common.enums;

public enum AttFileScheduleConfig {

    /**
     * 考勤卡
     */
    CARD("wtp_attfilecard");

    private final String entityName;

    AttFileScheduleConfig(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
