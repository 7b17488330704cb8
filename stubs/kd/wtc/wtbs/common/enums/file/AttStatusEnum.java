// Stand-in for the attendance base service's attendance status of a file (atttag.attendstatus).
package kd.wtc.wtbs.common.enums.file;

public enum AttStatusEnum {

    /**
     * 正常考勤；停止考勤的档案为其他编码（如 "2"）
     */
    ATT_NORMAL("1");

    private final String code;

    AttStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
