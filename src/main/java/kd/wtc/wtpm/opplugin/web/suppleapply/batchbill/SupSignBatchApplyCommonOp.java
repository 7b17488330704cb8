/*
 * Base class for the supplementary sign batch bill operations. It widens the loaded properties to
 * the whole bill and gives subclasses one helper that turns bill objects into their ids.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * @Class: SupSignBatchApplyCommonOp
 * @Description: 补签申请通用操作插件
 */
public class SupSignBatchApplyCommonOp extends HRCoreBaseBillOp {

    protected static final Log LOG = LogFactory.getLog(SupSignBatchApplyCommonOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Loads all bill fields and, for each entry type, "entryName.seq", so subclasses can read
        // status, entries and row order without declaring their own field keys.
        args.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
        args.getFieldKeys().addAll(billEntityType.getAllEntities().values().stream()
                .filter(entityType -> entityType instanceof EntryType)
                .map(entityType -> entityType.getName() + ".seq")
                .collect(Collectors.toList()));
    }

    /**
     * Keeps the input order and any duplicates. An empty array gives an empty list, and a null
     * array throws from Arrays.stream.
     */
    protected List<Long> getBillIdList(final DynamicObject[] dataEntities) {
        return Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
    }

}
