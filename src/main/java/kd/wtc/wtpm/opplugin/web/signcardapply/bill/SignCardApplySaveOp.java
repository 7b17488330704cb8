/*
 * Before a sign-card bill is saved, clears the person entries and the organisation entries whose
 * matching flag is off, so only the entry collection the bill uses is stored. After the save,
 * SignCardBatchService drops the cached rows of the "entryentitysupinfo" entry for
 * "wtpm_signcardinfo".
 */
package kd.wtc.wtpm.opplugin.web.signcardapply.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;

public final class SignCardApplySaveOp extends HRCoreBaseBillOp {

    protected static final Log LOG = LogFactory.getLog(SignCardApplySaveOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            boolean withOrg = dataEntity.getBoolean("withorg");
            boolean withPerson = dataEntity.getBoolean("withperson");
            // When withperson is false, entryentityperson is cleared even if rows were entered;
            // for example, withorg true and withperson false keeps only the organisation entries.
            if(!withPerson){
                dataEntity.set("entryentityperson",null);
            }
            // Checked on its own, so with both flags false both collections are cleared.
            if(!withOrg){
                dataEntity.set("entryentityorg",null);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The cache is removed only after the save transaction, so it is dropped once the data is
        // stored.
        super.afterExecuteOperationTransaction(e);
        //移除分录缓存
        SignCardBatchService.batchRemoveEntryCache(e.getDataEntities(),"entryentitysupinfo","wtpm_signcardinfo");
    }
}
