/*
 * Background task of the sign-card bills. For each valid list-data row of the given bills it
 * saves one effective original sign card, taking file, org, sign point, access tag, source and
 * remark from the row.
 */
package kd.wtc.wtpm.business.signcard.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 签卡申请单生成原始卡：单据的每条有效列表数据生成一张生效的原始卡
 */
public final class SignCardGenPunchCardTask implements Consumer<Set<Long>> {

    private static final Log LOG = LogFactory.getLog(SignCardGenPunchCardTask.class);

    @Override
    public void accept(Set<Long> billIds) {
        // A null or empty id set returns before any query, save or log.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Reads the sign-card list-data rows of the given bills straight from the store, bypassing
        // the SignCardBatchService cache.
        DynamicObject[] listRows = HRBaseServiceHelper.create("wtpm_signcardinfo")
                .query("id", new QFilter("billid", "in", billIds).toArray());
        HRBaseServiceHelper signCardHelper = HRBaseServiceHelper.create("wtpm_signcard");
        List<DynamicObject> signCards = new ArrayList<>(listRows.length);
        for (DynamicObject row : listRows) {
            // Only rows whose isvalid flag is set produce a card. Invalid rows are skipped
            // silently and do not appear in the logged count.
            if (row.getBoolean("isvalid")) {
                signCards.add(genSignCard(signCardHelper.generateEmptyDynamicObject(), row));
            }
        }
        // Save is skipped when no row is valid.
        if (!signCards.isEmpty()) {
            signCardHelper.save(signCards.toArray(new DynamicObject[0]));
        }
        LOG.info("SignCardGenPunchCardTask.accept bills:{}, cards:{}", billIds, signCards.size());
    }

    private static DynamicObject genSignCard(DynamicObject signCard, DynamicObject row) {
        // The business-object id of the attendance file is preferred. When it is 0, the file's own
        // id is used instead, so boid 0 and id 42 store 42.
        long attFileBoId = row.getLong("attfile.boid");
        signCard.set("status", "1");
        signCard.set("attfilebo", attFileBoId != 0L ? attFileBoId : row.getLong("attfile.id"));
        signCard.set("attfile", row.getLong("attfilev"));
        signCard.set("org", row.getLong("org"));
        signCard.set("billid", row.getLong("billid"));
        // The sign point is the supplement work time of the row's linked sign info. Access tag,
        // source and remark come from that same record.
        signCard.set("signpoint", row.getDate("supsigninfo.suppleworktime"));
        signCard.set("accesstag", row.get("supsigninfo.accesstag"));
        signCard.set("source", row.get("supsigninfo.source"));
        signCard.set("remark", row.getString("supsigninfo.remark"));
        return signCard;
    }
}
