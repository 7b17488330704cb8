// Stand-in for the attendance base service's bill system parameters.
package kd.wtc.wtbs.common.model.bill;

public class BillSystemParam {

    /**
     * 补签分录是否必须录入出入标识
     */
    private final boolean accessTag;

    public BillSystemParam(boolean accessTag) {
        this.accessTag = accessTag;
    }

    public boolean isAccessTag() {
        return accessTag;
    }
}
