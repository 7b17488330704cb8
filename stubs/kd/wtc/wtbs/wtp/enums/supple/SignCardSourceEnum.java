// Stand-in for the attendance base service's sign-card sources.
package kd.wtc.wtbs.wtp.enums.supple;

public enum SignCardSourceEnum {

    /**
     * 人工填写，与 PreDataSignSource.PD_1010_S 同 id
     */
    SOURCE_1010_S(1010L);

    private final Long id;

    SignCardSourceEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
