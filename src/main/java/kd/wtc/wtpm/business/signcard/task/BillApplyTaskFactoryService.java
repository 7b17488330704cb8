/*
 * Maps a bill key to the entity that holds the bill's list data: wtpm_supsign to
 * wtpm_supsignbatchinfo and wtpm_signcard to wtpm_signcardinfo. Any other key gives null.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.Map;

/**
 * 单据后台任务工厂
 */
public final class BillApplyTaskFactoryService {

    private static final Map<String, String> BILL_LIST_ENTITY = Map.of(
            "wtpm_supsign", "wtpm_supsignbatchinfo",
            "wtpm_signcard", "wtpm_signcardinfo");

    private BillApplyTaskFactoryService() {
    }

    /**
     * 单据对应的列表数据实体，未知单据为 null
     */
    public static String getBillListEntityId(String billKey) {
        return BILL_LIST_ENTITY.get(billKey);
    }
}
