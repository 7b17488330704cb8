/*
 * After a supplementary sign batch delete transaction ends, removes the supplementary sign details
 * tied to the deleted bills through SupSignHelper, with log lines marking the start and end of the
 * step.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.batchbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;

/**
 * @Class: SupSignBatchDeleteOp
 * @Description: 补签申请删除
 */
public final class SupSignBatchDeleteOp extends SupSignBatchApplyCommonOp {

    private static final Log LOG = LogFactory.getLog(SupSignBatchDeleteOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        LOG.info("SupSignBatchDeleteOp.endOperationTransaction.begin");
        final DynamicObject[] dataEntities = args.getDataEntities();

        // Ids keep the input order; an empty batch gives an empty list.
        final List<Long> billIdList = getBillIdList(dataEntities);
        //删除补签明细
        if (!CollectionUtils.isEmpty(billIdList)) {
            // Called only when at least one bill id exists.
            SupSignHelper.deleteSupSignDetail(billIdList);
        }
        LOG.info("SupSignBatchDeleteOp.endOperationTransaction.end");
    }


}
