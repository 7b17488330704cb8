// Stand-in for the attendance base service's bill helpers: operate options, discarded files from the store, model ids.
package kd.wtc.wtbs.business.bill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BillCommonService {

    /**
     * 操作参数：值为 "true" 表示经开放接口（OpenAPI）调用
     */
    private static final String OPTION_OPEN_API = "openapi";

    /**
     * 操作参数：存在即表示由引入（导入）发起
     */
    private static final String OPTION_IMPORT_TYPE = "importtype";

    private static final BillCommonService INSTANCE = new BillCommonService();

    private BillCommonService() {
    }

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    public boolean isFromOpenApi(OperateOption option) {
        return option != null && "true".equalsIgnoreCase(option.getVariableValue(OPTION_OPEN_API));
    }

    public boolean isFromImport(OperateOption option) {
        return option != null && option.containsVariable(OPTION_IMPORT_TYPE);
    }

    public String getAppIdFromOp(OperateOption option) {
        return option == null ? "wtpm" : option.getVariableValue("currbizappid", "wtpm");
    }

    /**
     * 在单据上记下其单据模型（实体名）modelid；withEntries 为 true 时分录行也记下
     */
    public void setModelId(DynamicObject bill, boolean withEntries, String entryKey) {
        String modelId = bill.getDataEntityType().getName();
        bill.set("modelid", modelId);
        if (withEntries && entryKey != null) {
            bill.getDynamicObjectCollection(entryKey).forEach(entry -> entry.set("modelid", modelId));
        }
    }

    /**
     * 单据考勤档案（attfile.id，档案 bo）-> 已废弃（usablestatus 为 -1）档案的编号
     */
    public Map<Long, String> getDiscardAttFileBoId(ExtendedDataEntity[] dataEntities) {
        Set<Long> boIds = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getLong("attfile.id"))
            .filter(id -> id != 0L).collect(Collectors.toSet());
        Map<Long, String> discarded = new HashMap<>(boIds.size());
        if (boIds.isEmpty()) {
            return discarded;
        }
        DynamicObject[] files = new HRBaseServiceHelper("wtp_attfilebase").query("boid,number",
            new QFilter("boid", "in", boIds).and("usablestatus", "=", "-1").toArray());
        for (DynamicObject file : files) {
            discarded.putIfAbsent(file.getLong("boid"), file.getString("number"));
        }
        return discarded;
    }

    /**
     * 是否需要做规则（异常）提示：保存、提交、提交并生效时有单据即需要
     */
    public boolean needCheckWorkExp(List<DynamicObject> bills, String operateKey) {
        return bills != null && !bills.isEmpty()
            && ("save".equals(operateKey) || "submit".equals(operateKey) || "submiteffect".equals(operateKey));
    }
}
