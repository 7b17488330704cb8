/*
 * Reads and deletes the list data of sign-card bills (wtpm_signcardinfo). Reads go through the
 * cache of SignCardBatchService, and a delete drops the cached rows of those bills.
 */
package kd.wtc.wtpm.business.signcard.signcardapply.helper;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;

/**
 * 签卡申请单帮助类
 */
public final class SignCardApplyHelper {

    private static final String LIST_ENTITY = "wtpm_signcardinfo";

    private SignCardApplyHelper() {
    }

    /**
     * 签卡申请单的列表数据
     *
     * @param billIds 单据id
     * @param filter 附加条件，可为 null
     */
    public static List<DynamicObject> querySignCardListByBillId(Collection<Long> billIds, QFilter filter) {
        return SignCardBatchService.queryListData(LIST_ENTITY, billIds).stream()
                .filter(row -> filter == null || filter.test(row))
                .collect(Collectors.toList());
    }

    /**
     * 删除签卡申请单的列表数据
     */
    public static void deleteSignCardList(Collection<Long> billIds) {
        HRBaseServiceHelper.create(LIST_ENTITY).deleteByFilter(new QFilter("billid", "in", billIds).toArray());
        SignCardBatchService.removeListDataCache(LIST_ENTITY, billIds);
    }
}
