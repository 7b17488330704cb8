// Stand-in for the attendance base service's preset sign sources (base data ids).
package kd.wtc.wtbs.common.predata.wtbd;

public final class PreDataSignSource {

    /**
     * 人工填写
     */
    public static final Long PD_1010_S = 1010L;

    private PreDataSignSource() {
    }
}
