/*
 * Prepares batch supplementary-sign bills before save and clears cached child entry data after
 * save. Before the transaction, each bill is checked with SignCardBatchService.billIsMulPri. When
 * it returns true, the rows of entryentitymultipri are rebuilt into entryentitysupinfo and the org
 * and person entries are dropped. Otherwise entryentitymultipri is dropped, and the org and person
 * entries are kept only when their flags are set. After the transaction, cached child entry data
 * for entryentitysupinfo of wtpm_supsignbatchinfo is removed, so later reads see the committed
 * rows.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;

/**
 * Description 补签凭证单据批量保存
 */
public final class SupSignBatchSaveOp extends HRCoreBaseBillOp {
    protected static final Log LOG = LogFactory.getLog(SupSignBatchSaveOp.class);

    /**
     * Description:  保存前，复制补签记录信息，单个方式的补签记录录入到正式的补签记录协议字段上
     *
     * @param args 操作参数类
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The bill's own data decides which branch applies, so one batch can mix bills of both
            // kinds.
            boolean billIsMulPri = SignCardBatchService.billIsMulPri(dataEntity);
            if (billIsMulPri) {
                copyPriSupSignInfo(dataEntity);
            } else {
                // The entry is cleared only when the entity type declares it, so bill types
                // without that entry do not fail on set.
                if (dataEntity.containsProperty("entryentitymultipri")) {
                    dataEntity.set("entryentitymultipri", null);
                }
                //如果补签方式不是单个，根据是否勾选组织、人员清空对应的补签对象
                boolean withOrg = dataEntity.getBoolean("withorg");
                boolean withPerson = dataEntity.getBoolean("withperson");
                // Clearing an unflagged object entry means the saved bill keeps no org or person
                // rows left over from earlier edits.
                if (!withOrg) {
                    dataEntity.set("entryentityorg", null);
                }
                if (!withPerson) {
                    dataEntity.set("entryentityperson", null);
                }
            }
        }
    }

    /**
     * Description: 单个补签界面录入的补签记录信息，复制到正式的字段中
     *
     * @param dataEntity 动态实体对象
     */
    private void copyPriSupSignInfo(DynamicObject dataEntity) {
        // 先清空删除原来的补签对象数据
        dataEntity.set("entryentityorg", null);
        dataEntity.set("entryentityperson", null);
        DynamicObjectCollection supSignInfoPriColl = dataEntity.getDynamicObjectCollection("entryentitymultipri");
        DynamicObjectCollection supSignInfoColl = dataEntity.getDynamicObjectCollection("entryentitysupinfo");
        // The target entry is emptied and then fully rebuilt from the pri rows, so saving the same
        // bill twice does not duplicate rows.
        supSignInfoColl.clear();
        // One id is reserved per pri row, but only rows whose id is null or 0 use one, in order
        // through index. For example, with 3 rows where only the second has id 0, that row gets
        // pkIds[0] and the other two keep their ids. index can never pass the array length.
        long[] pkIds = ID.genLongIds(supSignInfoPriColl.size());
        int index = 0;
        for (DynamicObject supSignInfoPri : supSignInfoPriColl) {
            Object pkId = supSignInfoPri.get("id");
            // The pri row is given the new id too, so its id stays stable on the next save and is
            // not regenerated.
            if (pkId == null || Objects.equals(pkId, 0L)) {
                pkId = pkIds[index];
                supSignInfoPri.set("id", pkId);
                index++;
            }
            DynamicObject supSignInfo = supSignInfoColl.addNew();
            // The copied row takes the same id as its pri row, which keeps the two entries matched
            // one to one across saves.
            supSignInfo.set("id", pkId);
            supSignInfo.set("signdate", supSignInfoPri.get("prisigndate"));
            supSignInfo.set("suppleworktime", supSignInfoPri.get("prisuppleworktime"));
            supSignInfo.set("applyreason", supSignInfoPri.get("priapplyreason"));
            supSignInfo.set("timezone", supSignInfoPri.get("pritimezone"));
            supSignInfo.set("accesstag", supSignInfoPri.get("priaccesstag"));
            supSignInfo.set("pointtag", supSignInfoPri.get("pripointtag"));
            supSignInfo.set("source", supSignInfoPri.get("prisource"));
            supSignInfo.set("equipment", supSignInfoPri.get("priequipment"));
            supSignInfo.set("remark", supSignInfoPri.get("priremark"));
        }
        // The rebuilt collection is set back on the bill so the save writes it.
        dataEntity.set("entryentitysupinfo", supSignInfoColl);
    }

    /**
     * Description: 操作绑定于事务提交完成后的动作，动作执行的一致性不在事务中维护，需要业务实现者自行维护；执行动作时，数据已经成功入库
     *
     * @param e 操作参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 1、执行父类方法
        super.afterExecuteOperationTransaction(e);
        // 2、删除子单据缓存
        SignCardBatchService.batchRemoveEntryCache(e.getDataEntities(), "entryentitysupinfo", "wtpm_supsignbatchinfo");
    }
}
