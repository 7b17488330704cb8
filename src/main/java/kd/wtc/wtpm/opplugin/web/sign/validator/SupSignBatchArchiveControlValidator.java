/*
 * Stops or flags supplementary-sign batch bills whose entries fall in sealed attendance periods.
 * initialize loads the entry rows of every bill in the batch and builds one day item per entry,
 * keyed by entry id, file boid and shift-belonging date. It then calls the archive control service
 * once and keeps only the failed results. validate builds at most one message per bill and
 * attendance file, using the earliest failing start date and the storage-to date. On audit or
 * archivectrlcheck, when auditing is allowed under archive control, the messages become
 * InValidExBillDto records placed in validateInfoMap instead of errors. setValidateInfoMap must be
 * called before validate for those records to be passed back.
 */
package kd.wtc.wtpm.opplugin.web.sign.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlItem;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateRequest;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResponse;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.sdk.wtc.wtp.business.archctrl.model.DateRange;
import kd.wtc.wtbs.business.archctrl.ArchiveControlSupport;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;

/**
 * 描述：
 * 		补签卡校验
 */
public class SupSignBatchArchiveControlValidator extends AbstractValidator{
	/**
	 * Property that gives the attendance file's display name used in the sealed-period message.
	 */
	private static final String attfileName="attfile.textname";
	/**
	 * Map supplied by the caller; when it is null, the invalid-bill records are built but passed
	 * to no one.
	 */
	private Map<String, Object> validateInfoMap;
	private List<DynamicObject> allSignCardList;
	/**
	 * Holds only failed results, filled once in initialize and shared by all bills in the batch.
	 */
	private List<ArchiveControlValidateResult> allValidateResultList;

	@Override
	public void initialize() {
		Set<Long> billIds = Arrays.stream(getDataEntities()).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toSet());
		allSignCardList = SupSignHelper.queryBatchBillDetailByBillId(billIds, true, null);
		initArchiveControlValidateResultList();
	}

	@Override
	public void validate() {
		// If nothing failed, no bill gets a message and validateInfoMap is left untouched.
		if (WTCCollections.isNotEmpty(allValidateResultList)) {
			validateArchCtrl();
		}
	}

	private void validateArchCtrl() {
		// The message text already begins with the bill number, so the framework's own bill-number
		// prefix is turned off.
		setAddBillNoForContent(false);
		// The allowance is looked up only for these two operations; every other operation always
		// turns a sealed period into an error.
		boolean isAuditOp = StringUtils.equalsAny(getOperateKey(), "audit", "archivectrlcheck");
		boolean allowAuditedInArchCtrl = false;
		if (isAuditOp) {
			allowAuditedInArchCtrl = InValidExBillService.getInstance().isAllowAuditedInArchCtrl(new HashMap<>());
		}
		List<InValidExBillDto> inValidExBillDtos = Lists.newArrayListWithCapacity(allValidateResultList.size());
		// Entries are grouped by their header bill id for the per-bill loop. They are also indexed
		// by entry id so a failing result can be traced back to its entry row; on a duplicate id
		// the later row wins.
		Map<Long, List<DynamicObject>> batchBillMap = allSignCardList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("billid.id")));
		Map<Long, DynamicObject> entryBillDyMap = allSignCardList.stream().collect(Collectors.toMap(
				dy -> dy.getLong("id"), dy -> dy, (existingValue, newValue) -> newValue));
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject billInfo = dataEntity.getDataEntity();
			String billNumber = billInfo.getString("billno");
			List<DynamicObject> signCardList = batchBillMap.get(billInfo.getLong("id"));
			if (WTCCollections.isEmpty(signCardList)) {
				continue;
			}
			// One name per attendance file in the bill; if entries disagree, the first name seen
			// is kept.
			Map<Long, String> attfileBoids2Name = signCardList.stream().collect(Collectors.toMap(
					e -> e.getLong("attfile.boid"), e -> e.getString(attfileName),
					(existingValue, newValue) -> existingValue));
			Map<Long, List<String>> failMsgMap = Maps.newHashMapWithExpectedSize(signCardList.size());
			// For each file in the bill, the failed results are picked out by matching both the
			// bill id and the file boid.
			for (Map.Entry<Long, String> entry : attfileBoids2Name.entrySet()) {
				// 取失败结果
				List<ArchiveControlValidateResult> results = allValidateResultList.stream()
						.filter(r -> r.getItem().getBillId() == billInfo.getLong("id")).filter(r -> Objects.equals(r.getAttFileBoId(), entry.getKey()))
						.collect(Collectors.toList());
				// The earliest start date among the failing ranges; if no result has a start date,
				// no message is made for this file.
				Date startDate = results.stream().map(ArchiveControlValidateResult::getFailDateRange).filter(Objects::nonNull)
						.map(DateRange::getStartDate).filter(Objects::nonNull).min(Date::compareTo).orElse(null);
				if (startDate != null) {
					// The end of the message's range is taken from the first result's storage-to
					// date only.
					Date endDate = results.get(0).getStorageTo();
					String error = String.format(ResManager.loadKDString("%1$s：%2$s的原始卡打卡日期所在考勤周期已封存，%3$s至%4$s无法审批通过。",
							"ArchivieControlValidate4", "wtc-wtbs-business", new Object[0]), billNumber, entry.getValue(),
							WTCInteDateUtil.formatDateBySysTzAndUserFmt(startDate),
							WTCInteDateUtil.formatDateBySysTzAndUserFmt(endDate));
					if (allowAuditedInArchCtrl) {
						for (ArchiveControlValidateResult result : results) {
							// Messages are keyed by the result's data index, which is the entry id
							// given to ArchiveControlItem.ofDay, so it can be looked up in
							// entryBillDyMap.
							List<String> msgs = failMsgMap.computeIfAbsent(result.getDataIndex(), key -> new ArrayList<>(2));
							msgs.add(error);
						}
					} else {
						// Without the allowance, the bill gets one error per failing attendance
						// file.
						addErrorMessage(dataEntity, error);
					}
				}
			}
			if (WTCCollections.isNotEmpty(failMsgMap)) {
				for (Map.Entry<Long, List<String>> failMsgEntry : failMsgMap.entrySet()) {
					DynamicObject entryBillDy = entryBillDyMap.get(failMsgEntry.getKey());
					// Data indexes with no matching entry row are skipped, so no record is built
					// for them.
					if (entryBillDy != null) {
						inValidExBillDtos.add(genUnValidExBill(dataEntity.getDataEntity(), entryBillDy, failMsgEntry.getValue()));
					}
				}
			}
		}
		// The list is stored even when it is empty.
		if (validateInfoMap != null) {
			validateInfoMap.put("wtp_invalidexbill", inValidExBillDtos);
		}
	}

	/**
	 * Builds one invalid-bill record per failing entry, with bill type BAD. Start and end are both
	 * the entry's signdate, so each record covers a single day, and its messages are joined with
	 * newlines.
	 */
	private InValidExBillDto genUnValidExBill(DynamicObject batchBillDy, DynamicObject entryDy, List<String> errors) {
		InValidExBillDto inValidExBillDto = new InValidExBillDto();
		inValidExBillDto.setOrgId(WTCDynamicObjectUtils.getBaseDataId(batchBillDy, "org"));
		inValidExBillDto.setBillno(batchBillDy.getString("billno"));
		inValidExBillDto.setBilltype("BAD");
		inValidExBillDto.setBillid(batchBillDy.getLong("id"));
		inValidExBillDto.setBillentryid(entryDy.getLong("id"));
		inValidExBillDto.setAttfilebo(WTCDynamicObjectUtils.getBaseDataId(entryDy, "attfile"));
		inValidExBillDto.setAttfilevid(WTCDynamicObjectUtils.getBaseDataId(entryDy, "attfilev"));
		String exInfo = String.join("\n", errors);
		inValidExBillDto.setExinfo(exInfo);
		inValidExBillDto.setStartdate(entryDy.getDate("signdate"));
		inValidExBillDto.setEnddate(entryDy.getDate("signdate"));
		return inValidExBillDto;
	}

	/**
	 * Each entry becomes a day item dated by the shift-belonging date of its supsigninfo. The item
	 * carries its header bill id so results can be filtered per bill later.
	 */
	private void initArchiveControlValidateResultList() {
		List<ArchiveControlItem> items = new ArrayList<>(10);
		for (DynamicObject signCard : allSignCardList) {
			DynamicObject signCardInfo = signCard.getDynamicObject("supsigninfo");
			Date archiveControlStartDate = SignCardCommonService.getShiftBelongDate(signCardInfo);
			ArchiveControlItem item = ArchiveControlItem.ofDay(signCard.getLong("id"), signCard.getLong("attfile.boid"), archiveControlStartDate);
			item.setBillId(signCard.getLong("billid.id"));
			item.setDataObj(signCard);
			items.add(item);
		}
		ArchiveControlValidateRequest request = new ArchiveControlValidateRequest();
		request.setArchiveControlItems(items);
		request.setBizType("acsubill");
		// Only storage, meaning the sealed state, is checked for the acsubill business type, as of
		// the current time.
		request.setOnlyCheckStorage(true);
		request.setOperateTime(new Date());
		// Entity, app and operation context are passed only when an option exists, with wtpm given
		// as the default app id.
		if (getOption() != null) {
			request.getParamMap().put("entityId", this.getEntityKey());
			request.getParamMap().put("appId", this.getOption().getVariableValue("currbizappid", "wtpm"));
			request.getParamMap().put("operateKey", this.getOperateKey());
		}
		ArchiveControlValidateResponse response = ArchiveControlSupport.getInstance().validateDateRange(request);
		allValidateResultList = response.getFailArchiveControlValidateResults();
	}

	public void setValidateInfoMap(Map<String, Object> validateInfoMap) {
		this.validateInfoMap = validateInfoMap;
	}
}
