/*
 * Checks on audit whether the attendance period holding each original sign card's clock date is
 * already archived. initialize loads every sign card linked to the bills being processed and
 * builds one day-level archive-control item per card from its shift-belong date. It then sends the
 * items to the archive-control service in storage-only mode and keeps the failed results. validate
 * groups the failures by bill and by attendance file bo. Each group then either blocks the bill
 * with an error, or, when audit is allowed under archive control and a caller has injected the
 * shared validateInfoMap through setValidateInfoMap, becomes invalid-exception-bill entries that
 * are stored in the shared map.
 */
package kd.wtc.wtpm.opplugin.web.sign.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlItem;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateRequest;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResponse;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.sdk.wtc.wtp.business.archctrl.model.DateRange;
import kd.wtc.wtbs.business.archctrl.ArchiveControlSupport;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.signcardapply.helper.SignCardApplyHelper;

/**
 * 签卡申请单 审核校验 原始卡打卡日期所在考勤周期是否已封存
 **/
public class SignCardArchiveControlValidator extends AbstractValidator {

    /**
     * Sign-card records for all bills in the batch, loaded once in initialize and then filtered
     * per bill in validateArchiveControl.
     */
    private List<DynamicObject> allSignCardList;
    /**
     * Only the failed results returned by the archive-control service; passing items do not appear
     * here.
     */
    private List<ArchiveControlValidateResult> allValidateResultList;
    /**
     * Property path for the attendance file's display name, used in the error message.
     */
    private final static String attfileName = "attfile.textname";

    /**
     * Shared map supplied by the caller. Its "wtp_invalidexbill" entry receives the exception-bill
     * list. While it is null, every failure blocks its bill.
     */
    private Map<String, Object> validateInfoMap;

    @Override
    public void initialize() {
        //关联所有原始签卡
        Set<Long> billIds = Arrays.stream(this.getDataEntities()).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toSet());
        this.allSignCardList = SignCardApplyHelper.querySignCardListByBillId(billIds, null);
        // Must run after allSignCardList is assigned, because the request items are built from
        // that list.
        this.initArchiveControlValidateResultList();
    }

    @Override
    public void validate() {
        if (allSignCardList == null)
            return;
        this.validateArchiveControl();
    }

    /**
     * 封存日期校验
     */
    private void validateArchiveControl() {
        //校验错误信息中，不补齐'单据编号'
        this.setAddBillNoForContent(false);
        // Only the "audit" and "archivectrlcheck" operations ask whether audit is allowed under
        // archive control. Any other operation always treats the failures as blocking errors.
        boolean isAuditOp = StringUtils.equalsAny(getOperateKey(), "audit", "archivectrlcheck");
        boolean allowAuditedInArchCtrl = false;
        if (isAuditOp) {
            allowAuditedInArchCtrl = InValidExBillService.getInstance().isAllowAuditedInArchCtrl(getOption().getVariables());
        }
        List<InValidExBillDto> inValidExBillDtos = Lists.newArrayListWithCapacity(allSignCardList.size());
        // Maps a sign-card entry id to its record, keeping the first on duplicates. Result data
        // indexes are later resolved back to records through this map.
        Map<Long, DynamicObject> billEntryDyMap = allSignCardList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (existingValue, newValue) -> existingValue));
        //遍历校验单据
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // For each bill, the bill's own sign cards are selected by billid.id. Their attendance
            // files are deduplicated by bo id, keeping the first name seen, so each file yields at
            // most one message per bill.
            DynamicObject billInfo = dataEntity.getDataEntity();
            String billNumber = billInfo.getString("billno");
            //当前单据关联的原始签卡
            List<DynamicObject> signCardList = this.allSignCardList
                    .stream()
                    .filter(e -> e.getLong("billid.id") == billInfo.getLong("id"))
                    .collect(Collectors.toList());
            //过滤掉重复的档案并记录名称
            Map<Long, String> attfileBoids2Name = signCardList.stream().collect(Collectors.toMap(e -> e.getLong("attfile.boid"), e -> e.getString(attfileName), (existingValue, newValue) -> existingValue));
            //分档案进行校验
            for (Map.Entry<Long, String> entry : attfileBoids2Name.entrySet()) {
                // Failures are matched to the current bill by item bill id and to the current
                // attendance file by bo id.
                List<ArchiveControlValidateResult> results = this.allValidateResultList
                        .stream()
                        .filter(r -> r.getItem().getBillId() == billInfo.getLong("id"))
                        .filter(r -> Objects.equals(r.getAttFileBoId(), entry.getKey()))
                        .collect(Collectors.toList());
                // This list stays empty unless audit is allowed. When it is empty,
                // genUnValidExBills produces no entries for this file.
                List<String> errors = new ArrayList<>(results.size());
                //档案失败的日期范围开始日最小日期
                Date startDate = results.stream().map(ArchiveControlValidateResult::getFailDateRange).filter(Objects::nonNull).map(DateRange::getStartDate).filter(Objects::nonNull).min(Date::compareTo).orElse(null);
                // startDate is the earliest start among this file's fail ranges; when it is null,
                // no message is built. For example, failures starting on day 3 and day 5 give day
                // 3. The end date is taken only from the first result's storage-to date.
                if (startDate != null) {
                    Date endDate = results.get(0).getStorageTo();
                    String error = String.format(ResManager.loadKDString("%1$s：%2$s的原始卡打卡日期所在考勤周期已封存，%3$s至%4$s无法审批通过。",
                            "ArchivieControlValidate4", "wtc-wtbs-business", new Object[0]),
                            billNumber, entry.getValue(), HRDateTimeUtils.format(startDate, "yyyy-MM-dd"), HRDateTimeUtils.format(endDate, "yyyy-MM-dd"));
                    // When audit is not allowed, the bill is blocked. Otherwise the message is
                    // only collected for the exception bills and the bill is not blocked.
                    if (!allowAuditedInArchCtrl || validateInfoMap == null) {
                        this.addErrorMessage(dataEntity, error);
                    } else {
                        errors.add(error);
                    }
                }
                //需要存入违规单据的明细
                List<DynamicObject> errorEntryDys = results.stream().map(ArchiveControlValidateResult::getDataIndex).map(billEntryDyMap::get).filter(Objects::nonNull).collect(Collectors.toList());
                // Data indexes that find no record in the id-keyed map are dropped, not turned
                // into entries.
                inValidExBillDtos.addAll(this.genUnValidExBills(errorEntryDys, errors));
            }
        }
        //设置违规单据
        if (validateInfoMap != null) {
            // The list is stored even when it is empty, so the caller can always read the key
            // after validation.
            this.validateInfoMap.put("wtp_invalidexbill", inValidExBillDtos);
        }
    }

    /**
     * 根据签卡信息和错误信息生成违规单据
     */
    private List<InValidExBillDto> genUnValidExBills(List<DynamicObject> signCardList, List<String> errors) {
        // Returns an empty list when there are no errors. Otherwise it builds one entry per sign
        // card, all carrying the same newline-joined error text. Each entry has bill type "SC",
        // and both its start and end are set to the card's signdate.
        List<InValidExBillDto> inValidExBillDtos = new ArrayList<>(signCardList.size());
        if (WTCCollections.isNotEmpty(errors)) {
            for (DynamicObject signCardBillDy : signCardList) {
                InValidExBillDto inValidExBillDto = new InValidExBillDto();
                inValidExBillDto.setOrgId(WTCDynamicObjectUtils.getBaseDataId(signCardBillDy, "org"));
                inValidExBillDto.setBillno(signCardBillDy.getString("billno"));
                inValidExBillDto.setBilltype("SC");
                inValidExBillDto.setBillid(signCardBillDy.getLong("billid.id"));
                inValidExBillDto.setBillentryid(signCardBillDy.getLong("id"));
                inValidExBillDto.setAttfilebo(WTCDynamicObjectUtils.getBaseDataId(signCardBillDy, "attfile"));
                inValidExBillDto.setAttfilevid(WTCDynamicObjectUtils.getBaseDataId(signCardBillDy, "attfilev"));
                String exInfo = String.join("\n", errors);
                inValidExBillDto.setExinfo(exInfo);
                inValidExBillDto.setStartdate(signCardBillDy.getDate("signdate"));
                inValidExBillDto.setEnddate(signCardBillDy.getDate("signdate"));
                inValidExBillDtos.add(inValidExBillDto);
            }
        }
        return inValidExBillDtos;
    }

    /**
     * 封装入口及请求参数
     */
    private void initArchiveControlValidateResultList() {
        List<ArchiveControlItem> items = new ArrayList<>(10);
        for (DynamicObject signCard : allSignCardList) {
            //签到信息
            DynamicObject signCardInfo = signCard.getDynamicObject("supsigninfo");
            // The archive-control day is the shift-belong date of the card's supsigninfo, not the
            // raw clock time.
            Date archiveControlStartDate = SignCardCommonService.getShiftBelongDate(signCardInfo);
            ArchiveControlItem item = ArchiveControlItem.ofDay(signCard.getLong("id"), signCard.getLong("attfile.boid"), archiveControlStartDate);
            // The bill id is set so that the failed results can be matched back to their bill
            // during validation.
            item.setBillId(signCard.getLong("billid.id"));
            item.setDataObj(signCard);
            items.add(item);
        }
        ArchiveControlValidateRequest request = new ArchiveControlValidateRequest();
        request.setArchiveControlItems(items);
        request.setBizType("accard");
        // Storage-only mode with biz type "accard" and the current time as the operate time.
        request.setOnlyCheckStorage(true);
        request.setOperateTime(new Date());
        //附加参数
        if (this.getOption() != null) {
            request.getParamMap().put("entityId", getEntityKey());
            request.getParamMap().put("appId", this.getOption().getVariableValue("currbizappid", "wtpm"));
            request.getParamMap().put("operateKey", this.getOperateKey());

        }
        ArchiveControlValidateResponse response = ArchiveControlSupport.getInstance().validateDateRange(request);
        //解析返回结果
        this.allValidateResultList = response.getFailArchiveControlValidateResults();
    }

    /**
     * Must be called before validate. Without a non-null map, no archive check is reported.
     */
    public void setValidateInfoMap(Map<String, Object> validateInfoMap) {
        this.validateInfoMap = validateInfoMap;
    }

}
