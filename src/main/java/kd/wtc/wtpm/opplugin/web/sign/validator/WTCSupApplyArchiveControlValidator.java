/*
 * Checks the entries of supplementary sign bills against archive control, then either blocks each
 * failing bill or records it as an invalid exception bill. initialize builds one
 * ArchiveControlItem for each entry that needs checking and sends them all in a single request to
 * ArchiveControlSupport. Only the failed results are kept, keyed by data index, in
 * validateResultMap. validate then walks the same entries again and turns each failure into a
 * localized message. Depending on the operation, that message becomes a validation error or only
 * part of an InValidExBillDto, which is published through validateInfoMap when a caller has set
 * it.
 */
package kd.wtc.wtpm.opplugin.web.sign.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlItem;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateRequest;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.wtc.wtbs.business.archctrl.ArchiveControlSupport;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;

public class WTCSupApplyArchiveControlValidator extends AbstractValidator {

    /**
     * 封存校验结果
     * key-分录id，value-校验结果
     */
    private Map<Long, ArchiveControlValidateResult> validateResultMap;
    /**
     * 校验信息
     * key-校验类型，value-校验信息，value.class由key指定
     */
    private Map<String, Object> validateInfoMap;

    /**
     * Point tags that move a sign date to the previous day (E) or the next day (F) before the
     * archive lookup; any other tag, including null, keeps the date.
     */
    private static String POINT_TAG_E = "E";
    private static String POINT_TAG_F = "F";

    @Override
    public void initialize() {
        super.initialize();
        // The archive query runs once, before validate, so validate only reads the cached result
        // map.
        this.getArchiveControlResult();
    }

    @Override
    public void validate() {
        // Nothing is checked when the archive service reported no failures.
        if (WTCCollections.isNotEmpty(this.validateResultMap)){
            this.validateArchCtrl();
        }
    }

    private void validateArchCtrl() {
        // Audit and archive-control check are the only operations for which the lenient mode below
        // is consulted.
        boolean isAuditOp = StringUtils.equalsAny(this.getOperateKey(), "audit",
            "archivectrlcheck");

        boolean allowAuditedInArchCtrl = false;
        if (isAuditOp) {
            // The setting is fetched only for those operations; for every other operation it stays
            // false, so every archive hit becomes a hard error.
            allowAuditedInArchCtrl = InValidExBillService.getInstance()
                .isAllowAuditedInArchCtrl(new HashMap<>());
        }

        // Sized by the number of failed entries, which is an upper bound on the number of bills.
        List<InValidExBillDto> inValidExBillDtos = Lists.newArrayListWithCapacity(this.validateResultMap.size());

        // 校验封存
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");

            // 校验错误信息
            List<String> errors = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                // Every failing entry of the bill adds its own tip, so one bill can collect
                // several messages.
                this.handleErrors(isAuditOp, allowAuditedInArchCtrl, dataEntity, errors, entry);
            }

            // 记录不合法单据
            if (!errors.isEmpty()) {
                // A DTO is made only in lenient mode, because in strict mode the tips go to
                // addErrorMessage and errors stays empty.
                inValidExBillDtos.add(this.genUnValidExBill(dataEntity.getDataEntity(), errors));
            }
        }

        if (this.validateInfoMap != null) {
            // Stored under the fixed key even when the list is empty, replacing any earlier value.
            this.validateInfoMap.put("wtp_invalidexbill", inValidExBillDtos);
        }
    }

    private void handleErrors(boolean isAuditOp, boolean allowAuditedInArchCtrl, ExtendedDataEntity dataEntity, List<String> errors,
        DynamicObject entry) {
        // Entries missing from the map either passed the check or were skipped in
        // getArchiveControlResult.
        ArchiveControlValidateResult result = this.validateResultMap.get(entry.getLong("id"));
        if (result != null) {
            String tip;
            // 0-考勤周期已封存，其他-超过截止时间
            if (result.getValidateType() == 0) {
                tip = String.format(ResManager.loadKDString("%1$s：单据发生的考勤周期已封存，无法提交单据。", "SupSignKDString_174", "wtc-wtpm-common", new Object[0]),
                    WTCInteDateUtil.formatDateBySysTzAndUserFmt(entry.getDate("signdate")));
            } else {
                // The sign date uses the system time zone with the user format, while the deadline
                // uses the user's time zone.
                tip = String.format(ResManager.loadKDString("%1$s：提单日期已晚于截止时间%2$s，无法提交单据。", "SupSignKDString_175", "wtc-wtpm-common", new Object[0]),
                    WTCInteDateUtil.formatDateBySysTzAndUserFmt(entry.getDate("signdate")),
                    WTCInteDateUtil.formatByUserTzAndFmt(result.getDeadline()));
            }

            // 审核且允许封存期内审核时，仅记录错误信息
            if (isAuditOp && allowAuditedInArchCtrl) {
                errors.add(tip);
            } else {
                // Outside lenient audit, the tip is reported as a validation error on this bill.
                this.addErrorMessage(dataEntity, tip);
            }
        }
    }

    private InValidExBillDto genUnValidExBill(DynamicObject dataEntity, List<String> errors) {
        InValidExBillDto inValidExBillDto = new InValidExBillDto();
        // One DTO per bill, carrying the bill's org, attendance file and file version ids.
        inValidExBillDto.setOrgId(WTCDynamicObjectUtils.getBaseDataId(dataEntity, "org"));
        inValidExBillDto.setBillno(dataEntity.getString("billno"));
        inValidExBillDto.setBilltype("AD");
        inValidExBillDto.setBillid(dataEntity.getLong("id"));
        // Entry id 0 makes the DTO cover the whole bill; individual entries appear only in the
        // joined exinfo text.
        inValidExBillDto.setBillentryid(0L);
        inValidExBillDto.setAttfilebo(WTCDynamicObjectUtils.getBaseDataId(dataEntity, "attfile"));
        inValidExBillDto.setAttfilevid(WTCDynamicObjectUtils.getBaseDataId(dataEntity, "attfilebasef7"));
        String exInfo = String.join("\n", errors);
        inValidExBillDto.setExinfo(exInfo);
        DynamicObjectCollection entryCollDys = dataEntity.getDynamicObjectCollection("entryentity");
        // Start and end span the sign dates of all entries, not only the failing ones. For
        // example, dates 3rd, 1st and 5th give start 1st and end 5th. Null dates are ignored, and
        // both ends stay null when no entry has a date.
        List<Date> dates = Lists.newArrayListWithExpectedSize(entryCollDys.size());
        for (DynamicObject entryDy : entryCollDys) {
            dates.add(entryDy.getDate("signdate"));
        }
        Date minDate = dates.stream().filter(Objects::nonNull).min(Date::compareTo).orElse(null);
        Date maxDate = dates.stream().filter(Objects::nonNull).max(Date::compareTo).orElse(null);
        inValidExBillDto.setStartdate(minDate);
        inValidExBillDto.setEnddate(maxDate);
        return inValidExBillDto;
    }

    private void getArchiveControlResult() {
        // Items from all bills go into one request.
        List<ArchiveControlItem> items  = new ArrayList<>(10);
        ArchiveControlValidateRequest request = new ArchiveControlValidateRequest();

        // 获取变更单据的原单ID
        Set<Long> parentIdSet = Arrays.stream(this.getDataEntities())
            .map(ExtendedDataEntity::getDataEntity)
            .filter(entity -> entity.getBoolean("ischange"))
            .map(entity -> entity.getLong("parent"))
            .filter(parentId -> parentId != 0L).collect(Collectors.toSet());

        Map<Long, DynamicObject> parentBillMap = Collections.emptyMap();
        if (!parentIdSet.isEmpty()) {
            // All originals are loaded in one query; if an id appears twice, the first bill wins.
            DynamicObject[] parentBills = HRBaseServiceHelper.create("wtpm_supsignpc")
                .loadDynamicObjectArray(new QFilter("id", "in", parentIdSet).toArray());
            parentBillMap = Arrays.stream(parentBills)
                .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (existing, replacement) -> existing));
        }

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long attfileBoid = dataEntity.getLong("attfilebasef7.boid");

            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
            // Reserves one id for the bill plus one per entry, so unsaved rows can be keyed before
            // save. For example, 3 entries give 4 ids: ids[0] is for the bill and ids[1..3] for
            // the entries by index. Ids that are not needed are left unused.
            int needIdCount = entries.size() + 1;
            long[] ids = ID.genLongIds(needIdCount);
            // 业务ID为空时，生成ID
            long id = dataEntity.getLong("id");
            if (id == 0L) {
                // The id is written onto the bill itself, so the item's billId and the later save
                // agree.
                dataEntity.set("id", ids[0]);
                id = ids[0];
            }
            boolean isChange = dataEntity.getBoolean("ischange");
            boolean isNotCancel = !dataEntity.getBoolean("iscancel");
            Map<Integer, DynamicObject> parentEntryMap = Collections.emptyMap();
            if (isChange) {
                DynamicObject parentBill = parentBillMap.get(dataEntity.getLong("parent"));
                if (parentBill != null) {
                    // Original entries are indexed by seq, so change entries are matched to
                    // originals by sequence number, not by id.
                    parentEntryMap = new HashMap<>(parentBill.getDynamicObjectCollection("entryentity").size());
                    for (DynamicObject parentEntry : parentBill.getDynamicObjectCollection("entryentity")) {
                        parentEntryMap.put(parentEntry.getInt("seq"), parentEntry);
                    }
                }
            }
            for (int index = 0; index < entries.size(); index++) {
                DynamicObject entry = entries.get(index);
                // 变更单未撤销且分录未撤销时，不需要封存校验
                if (isChange && isNotCancel && !entry.getBoolean("cancelstatus")){
                    continue;
                }
                // 如果原单分录撤销状态一致，也不需要校验封存
                DynamicObject parentEntry = parentEntryMap.get(entry.getInt("seq"));
                // parentEntryMap is empty unless an original was found, so this skip applies only
                // when the cancel status is unchanged from the original.
                if (isChange && parentEntry != null && entry.getBoolean("cancelstatus") == parentEntry.getBoolean("cancelstatus")){
                    continue;
                }
                // A null sign date stays null and is passed as the item's day.
                Date dutyDate = getShiftBelongDate(entry.getDate("signdate"), entry.getString("pointtag"));

                long entryId = entry.getLong("id");
                if (entryId == 0L) {
                    // The reserved id is assigned by entry index, so the lookup in handleErrors
                    // can find this entry.
                    entry.set("id", ids[index + 1]);
                }
                // Each entry is checked for a single day; bill id, bill object and seq ride along
                // for the service.
                ArchiveControlItem item = ArchiveControlItem.ofDay(entry.getLong("id"), attfileBoid, dutyDate);
                item.setBillId(id);
                item.setDataObj(dataEntity);
                item.setSeq(entry.getInt("seq"));
                items.add(item);
            }
        }

        request.setArchiveControlItems(items);
        request.setBizType("acsubill");
        request.setOperateTime(new Date());
        // Entity, app and operation context are added only when an operate option exists.
        if (this.getOption() != null) {
            request.getParamMap().put("entityId", this.getEntityKey());
            request.getParamMap().put("appId", this.getOption().getVariableValue("currbizappid", "wtpm"));
            request.getParamMap().put("operateKey", this.getOperateKey());
        }
        request.setOnlyCheckStorage(StringUtils.equalsAny(this.getOperateKey(), "archivectrlcheck", "audit", "wtcreaudit"));

        // Only failed results are used; passed entries never reach validateResultMap.
        List<ArchiveControlValidateResult> archiveControlValidateResults =
            ArchiveControlSupport.getInstance().validateDateRange(request).getFailArchiveControlValidateResults();

        if (WTCCollections.isNotEmpty(archiveControlValidateResults)) {
            // Keyed by data index; for duplicates, the later result replaces the earlier one.
            this.validateResultMap = archiveControlValidateResults.stream().collect(Collectors.
                toMap(ArchiveControlValidateResult::getDataIndex, result -> result,
                    (existing, replacement) -> replacement));
        }
    }
    /**
     * Returns the day the shift belongs to. For example, a sign on the 10th tagged E maps to the
     * 9th, and tagged F maps to the 11th.
     */
    private static Date getShiftBelongDate(Date signDate, String pointTag) {
        if (signDate == null) {
            return null;
        }
        // 跨夜取前一天或第二天
        if (POINT_TAG_E.equals(pointTag)) {
            signDate = WTCDateUtils.getBeforeDate(signDate);
        } else if (POINT_TAG_F.equals(pointTag)) {
            signDate = WTCDateUtils.getNextDate(signDate);
        }
        return signDate;
    }

    /**
     * Must be called before validate for the invalid-bill list to be published.
     */
    public void setValidateInfoMap(Map<String, Object> validateInfoMap) {
        this.validateInfoMap = validateInfoMap;
    }
}
