/*
 * Rule checks on supplement-sign entries. supSignCheck matches each entry to the quota pool of its
 * attendance file and sign date, fails it when there is none or the pool is full, and warns when it
 * takes the last use. changeBillCheck fails cancel bills whose parent bill is not audited.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补签规则校验：额度池次数校验与撤销单校验
 */
public class SupSignCheckServiceHandler {

    private static final Log LOG = LogFactory.getLog(SupSignCheckServiceHandler.class);

    private static final String MODULE = "wtc-wtpm-business";

    /**
     * Results are filled in place: pass flags, messages, the matched pool and the rule. Callers
     * read them back after the check.
     */
    private final List<AdCheckVo> adCheckVoList;

    private final SignCardBillTypeEnum billType;

    private final String appId;

    /**
     * Optional and used only in the log lines. It is null when never set.
     */
    private String formOpKey;

    public SupSignCheckServiceHandler(List<AdCheckVo> adCheckVoList, SignCardBillTypeEnum billType, String appId) {
        this.adCheckVoList = adCheckVoList;
        this.billType = billType;
        this.appId = appId;
    }

    public void setFormOpKey(String formOpKey) {
        this.formOpKey = formOpKey;
    }

    /**
     * 按额度池校验每条补签：无额度池或次数已满不通过，用掉最后一次给出提示
     *
     * @return 是否全部通过
     */
    public boolean supSignCheck() {
        LOG.info("SupSignCheckServiceHandler.supSignCheck billType={}, appId={}, opKey={}, size={}",
            billType, appId, formOpKey, adCheckVoList.size());
        // Pools are loaded once for all distinct attendance files of the bills, not once per
        // entry.
        List<DynamicObject> pools = SupQuotaPoolTaskService.loadPools(adCheckVoList.stream()
            .map(vo -> vo.getBillDy().getLong("attfile.id")).collect(Collectors.toSet()));
        // Counts the entries accepted in this call per pool, so entries of one batch are counted
        // against each other as well as against the stored used and occupied counts.
        Map<Long, Long> takenByPool = new HashMap<>(16);
        boolean allPass = true;
        for (AdCheckVo vo : adCheckVoList) {
            Date signDate = vo.getEntryDy().getDate("signdate");
            DynamicObject pool = SupQuotaPoolTaskService.matchPool(pools, vo.getBillDy().getLong("attfile.id"), signDate);
            // An entry with no pool fails and takes no use.
            if (pool == null) {
                fail(vo, String.format(ResManager.loadKDString("补签日期%s未匹配到补签额度池，无法补签。",
                    "SupSignCheckServiceHandler_0", MODULE, new Object[0]), format(signDate)));
                allPass = false;
                continue;
            }
            vo.setSupQuotaPool(pool);
            vo.setAdRuleDy(pool.getDynamicObject("adrule"));
            long poolId = pool.getLong("id");
            // With total 3, used 1 and occupied 0, the first entry sees taken 1 and passes. The
            // second sees 2 and passes with a warning. The third sees 3 and fails.
            long taken = pool.getLong("used") + pool.getLong("occupied") + takenByPool.getOrDefault(poolId, 0L);
            long total = pool.getLong("total");
            if (taken >= total) {
                fail(vo, String.format(ResManager.loadKDString("补签日期%s所在期间的补签次数已达上限%s次，无法补签。",
                    "SupSignCheckServiceHandler_1", MODULE, new Object[0]), format(signDate), total));
                allPass = false;
                continue;
            }
            // Only passing entries add to the pool's count, so a rejected entry leaves room for
            // later ones.
            takenByPool.merge(poolId, 1L, Long::sum);
            // Taking the last use raises a warning only. The entry still passes and allPass is
            // unaffected.
            if (taken + 1 == total) {
                vo.setCheckWarningPass(false);
                vo.setWarnMsg(String.format(ResManager.loadKDString("补签日期%s所在期间的补签次数将全部用完（共%s次）。",
                    "SupSignCheckServiceHandler_2", MODULE, new Object[0]), format(signDate), total));
            }
        }
        return allPass;
    }

    /**
     * 撤销单校验：原单须已审核通过
     *
     * @return 是否全部通过
     */
    public boolean changeBillCheck() {
        LOG.info("SupSignCheckServiceHandler.changeBillCheck billType={}, appId={}, opKey={}, size={}",
            billType, appId, formOpKey, adCheckVoList.size());
        // Caches the result per parent id so each parent is queried once. Parent id 0 counts as
        // not audited without a query.
        Map<Long, Boolean> parentAudited = new HashMap<>(16);
        boolean allPass = true;
        for (AdCheckVo vo : adCheckVoList) {
            DynamicObject bill = vo.getBillDy();
            // Only cancel bills are checked; other bills pass untouched.
            if (!bill.getBoolean("iscancel")) {
                continue;
            }
            long parentId = bill.getLong("parent.id");
            // There is one result per entry, so a cancel bill with three entries and an unaudited
            // parent gets three failures.
            boolean audited = parentAudited.computeIfAbsent(parentId, id -> id != 0L && isAudited(bill, id));
            if (!audited) {
                fail(vo, ResManager.loadKDString("原补签单未审核通过，不能撤销。",
                    "SupSignCheckServiceHandler_3", MODULE, new Object[0]));
                allPass = false;
            }
        }
        return allPass;
    }

    /**
     * The parent is read from the bill's own entity. It counts as audited only when its billstatus
     * is "C"; a missing parent is false.
     */
    private static boolean isAudited(DynamicObject bill, long parentId) {
        DynamicObject[] parents = HRBaseServiceHelper.create(bill.getDataEntityType().getName())
            .query("id,billstatus", new QFilter("id", "=", parentId).toArray());
        return parents.length > 0 && "C".equals(parents[0].getString("billstatus"));
    }

    /**
     * The error message replaces any earlier one on the same result.
     */
    private static void fail(AdCheckVo vo, String msg) {
        vo.setCheckPass(false);
        vo.setErrorMsg(msg);
    }

    private static String format(Date date) {
        return WTCInteDateUtil.formatDateBySysTzAndUserFmt(date);
    }
}
