// Stand-in for the attendance SDK's archive-control response: the failed results of a request.
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.ArrayList;
import java.util.List;

public class ArchiveControlValidateResponse {

    private final List<ArchiveControlValidateResult> failResults;

    public ArchiveControlValidateResponse(List<ArchiveControlValidateResult> failResults) {
        this.failResults = failResults == null ? new ArrayList<>() : failResults;
    }

    /**
     * 校验失败的结果，无失败时为空列表
     */
    public List<ArchiveControlValidateResult> getFailArchiveControlValidateResults() {
        return failResults;
    }
}
