/*
 * Base class for supplementary-sign bill operations. It loads the page field properties for the
 * bill type, and it saves snapshots of quota pool records for the bill entries. saveAdPoolSnap
 * takes the pool records held in adCheckVoOpList and keys them by entry id. It copies each pool
 * record matching a row of entryentity into a new snapshot stamped with bill and entry ids. It
 * then deletes the earlier snapshots of these bills and saves the new ones.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.wtc.wtbs.business.util.WtbsBusinessUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * Description: 补签操作类基类
 */
public class SupSignOp extends HRCoreBaseBillOp {
    protected static final Log LOG = LogFactory.getLog(SupSignOp.class);
    /**
     * saveAdPoolSnap reads this list and does nothing while it is empty.
     */
    protected List<AdCheckVo> adCheckVoOpList = new ArrayList<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // 添加操作页面字段属性
        WtbsBusinessUtils.onPreparePropertys(args, billEntityType);
    }

    /**
     * Description: 保存补签资源池快照
     *
     * @param dataEntities 补签动态实体对象数组
     */
    protected void saveAdPoolSnap(DynamicObject[] dataEntities) {
        if (WTCCollections.isEmpty(adCheckVoOpList)) {
            return;
        }
        HRBaseServiceHelper serviceHelper = SupSignHelper.getAdPoolSnapServiceHelper();
        List<DynamicObject> adPoolSnapList = Lists.newArrayListWithExpectedSize(adCheckVoOpList.size());
        Map<Long, DynamicObject> adPoolMapByEntryId = Maps.newHashMapWithExpectedSize(adCheckVoOpList.size());
        for (AdCheckVo adCheckVo : adCheckVoOpList) {
            // Items with entry id 0 or no pool record are skipped. If two items share an entry id,
            // the later one wins.
            if (adCheckVo.getEntryId() != 0 && adCheckVo.getSupQuotaPool() != null) {
                adPoolMapByEntryId.put(adCheckVo.getEntryId(), adCheckVo.getSupQuotaPool());
            }
        }
        // When no item is usable, the method returns before touching stored snapshots, so existing
        // ones stay in place.
        if (WTCCollections.isEmpty(adPoolMapByEntryId)) {
            LOG.info("SupSignOp.saveAdPoolSnap adPoolMapByEntryId is empty");
            return;
        }
        // Only rows of entryentity whose id is in the map get a snapshot. Other rows get none.
        for (DynamicObject billDy : dataEntities) {
            DynamicObjectCollection entryColl = billDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDy : entryColl) {
                long entryId = entryDy.getLong("id");
                DynamicObject adPoolDy = adPoolMapByEntryId.get(entryId);
                if (adPoolDy != null) {
                    DynamicObject adPoolSnapDy = serviceHelper.generateEmptyDynamicObject();
                    // The pool fields are copied first, and billid and billentryid are set
                    // afterwards, so the bill link always overrides anything the copy brought in.
                    HRDynamicObjectUtils.copy(adPoolDy, adPoolSnapDy);
                    adPoolSnapDy.set("billid", billDy.getLong("id"));
                    adPoolSnapDy.set("billentryid", entryId);
                    adPoolSnapList.add(adPoolSnapDy);
                }
            }
        }
        // All snapshots of every bill in the batch are deleted, not only those of matched rows. A
        // rerun therefore replaces snapshots instead of adding more.
        List<Long> billIds = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObject[] adPoolSnapByIds = SupSignHelper.loadAdPoolSnapByBillIds(billIds);
        List<Long> adPoolSnapIds = Arrays.stream(adPoolSnapByIds).map(item -> item.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", adPoolSnapIds);
        serviceHelper.deleteByFilter(qFilter
                .toArray());
        LOG.info("SupSignOp.saveAdPoolSnap delete adpoolsanp success");
        // Save runs only when something matched, so a batch with no matching rows ends with its
        // old snapshots deleted and none saved.
        if (WTCCollections.isNotEmpty(adPoolSnapList)) {
            serviceHelper.save(adPoolSnapList.toArray(new DynamicObject[0]));
            LOG.info("SupSignOp.saveAdPoolSnap save adpoolsanp success");
        }
    }
}
