/*
 * Checks imported punch records against the attendance files the current user may see, and
 * attaches at most one error to each failing row. The attendance file ids of all rows are gathered
 * and queried in one batch, with permission filtering and without a status filter. The result is
 * then grouped by boid so that each row is matched only against the versions of its own file.
 * validateDetail then checks, for the punch day, that a version covers it, that the status is
 * normal and that the day is not frozen. Rows whose file is missing from the result get a
 * permission message instead.
 */
package kd.wtc.wtpm.opplugin.web.sign.validator;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtpm.common.sign.constants.SignCardConstants;

public class SignImportValidator extends HRDataBaseValidator implements SignCardConstants {
    private static final Log LOG = LogFactory.getLog(SignImportValidator.class);

    @Override
    public void validate() {
        // Base-class validation runs first, before any attendance-file lookup.
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        LOG.info("SignImportValidator size:{}", dataEntities.length);
        // A set, so each attendance file is queried once however many punch rows refer to it.
        Set<Long> attFileBoIdSet = Arrays.stream(dataEntities)
                .map(item->item.getDataEntity().getLong("attfilebo.id"))
                .collect(Collectors.toSet());
        // Every property read later must be listed here: boid is the grouping key, and the date
        // range, attend status and frozen range are read in validateDetail.
        String properties = WTCStringUtils.joinStr(
                "id", ",", "boid", ",",
                "bsed", ",", "bsled", ",",
                "startdate", ",", "enddate",",",
                "atttag.attendstatus", ",",
                "wtteinfo.frozenstartdate", ",", "wtteinfo.frozenenddate");
        AttFileF7QueryParam queryParam = new AttFileF7QueryParam();
        queryParam.setFormId("wtpm_signcard");
        queryParam.setAppId("wtpm");
        queryParam.setPermField("attfile");
        queryParam.setProperties(properties);
        // Files of every attendance status are returned, so a stopped file is reported by
        // validateDetail with its own message rather than as missing permission.
        queryParam.setAttStatus(null);
        queryParam.setSetBoIds(attFileBoIdSet);
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(queryParam);
        // An empty result means no row can be matched, so every row gets a permission error and
        // detail checks are skipped.
        if (CollectionUtils.isEmpty(attFiles)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // When the row has no attendance file set, the message names the punch date as
                // yyyy-MM-dd, since there is no file number to show.
                if (null == dataEntity.getDataEntity().get("attfilebo")) {
                    String msg = ResManager.loadKDString("工号所在打卡日期{0}对应的考勤档案没有权限。", "SignImportValidator_4", "wtc-wtpm-opplugin");
                    String desc = MessageFormat.format(msg, WTCInteDateUtil.formatDateTime(dataEntity.getDataEntity().getDate("signpoint"),"yyyy-MM-dd",null));
                    addErrorMessage(dataEntity, desc);
                } else {
                    String msg = ResManager.loadKDString("无考勤档案.编码\"{0}\"权限", "SignImportValidator_0", "wtc-wtpm-opplugin");
                    String desc = MessageFormat.format(msg, dataEntity.getDataEntity().get("attfilebo.number"));
                    addErrorMessage(dataEntity, desc);
                }
            }
            return;
        }
        // One file boid can map to several versions, each with its own startdate and enddate, so
        // the rows are grouped into lists.
        Map<Long, List<DynamicObject>> attFileMap = attFiles.stream().collect(Collectors.groupingBy(dy ->
                dy.getLong("boid")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long attFileBoId = dataEntity.getDataEntity().getLong("attfilebo.id");
            String attFileNumber = dataEntity.getDataEntity().getString("attfilebo.number");
            List<DynamicObject> list = attFileMap.get(attFileBoId);
            // A file outside the query result is one the user has no permission for, and it gets
            // the same two-way message as the empty-result case.
            if (CollectionUtils.isEmpty(list)) {
                if (null == dataEntity.getDataEntity().get("attfilebo")) {
                    String msg = ResManager.loadKDString("工号所在打卡日期{0}对应的考勤档案没有权限。", "SignImportValidator_4", "wtc-wtpm-opplugin");
                    String desc = MessageFormat.format(msg, WTCInteDateUtil.formatDateTime(dataEntity.getDataEntity().getDate("signpoint"),"yyyy-MM-dd",null));
                    addErrorMessage(dataEntity, desc);
                } else {
                    String msg = ResManager.loadKDString("无考勤档案.编码\"{0}\"权限", "SignImportValidator_0", "wtc-wtpm-opplugin");
                    String desc = MessageFormat.format(msg, attFileNumber);
                    addErrorMessage(dataEntity, desc);
                }
            } else {
                validateDetail(dataEntity, list, attFileNumber);
            }
        }
    }

    /**
     * invalidDate and invalidStatus start true and are cleared by any covering version, while
     * invalidFrozen starts false and is set by any covering version. The checks are reported in
     * the order date, status, frozen, and each returns at once, so a row gets only the first
     * failure.
     */
    private void validateDetail(ExtendedDataEntity dataEntity, List<DynamicObject> list, String attFileNumber) {
        Date signDateTime = dataEntity.getDataEntity().getDate("signpoint");
        boolean invalidDate = true;
        boolean invalidStatus = true;
        boolean invalidFrozen = false;
        for (DynamicObject attFile : list) {
            // Both bounds are compared with the punch day's zero time and are inclusive. So a
            // punch late on a version's start day still counts, because that day's zero time is
            // not before startdate.
            if (attFile.getDate("startdate").compareTo(WTCDateUtils.getZeroDate(signDateTime)) <= 0
                    && attFile.getDate("enddate").compareTo(WTCDateUtils.getZeroDate(signDateTime)) >= 0) {
                invalidDate = false;
                // One covering version with normal status is enough to clear the status error,
                // even if another covering version is not normal.
                if (AttStatusEnum.ATT_NORMAL.getCode().equals(attFile.getString("atttag.attendstatus"))) {
                    invalidStatus = false;
                }
                Date start = attFile.getDate("wtteinfo.frozenstartdate");
                Date end = attFile.getDate("wtteinfo.frozenenddate");
                // Only a fully bounded frozen range counts: if either frozen date is null, the day
                // is not treated as frozen.
                if ((null != start && start.compareTo(WTCDateUtils.getZeroDate(signDateTime)) <= 0)
                        && (null != end && end.compareTo(WTCDateUtils.getZeroDate(signDateTime)) >= 0)) {
                    invalidFrozen = true;
                }
            }
        }
        if (invalidDate) {
            String msg = ResManager.loadKDString("不在考勤档案.编码\"{0}\"生效日期范围内","SignImportValidator_1", "wtc-wtpm-opplugin");
            String desc = MessageFormat.format(msg, attFileNumber);
            addErrorMessage(dataEntity, desc);
            return;
        }
        if (invalidStatus) {
            String msg = ResManager.loadKDString("考勤档案编码\"{0}\"的考勤状态为“停止考勤”。","SignImportValidator_2", "wtc-wtpm-opplugin");
            String desc = MessageFormat.format(msg, attFileNumber);
            addErrorMessage(dataEntity, desc);
            return;
        }
        if (invalidFrozen) {
            String msg = ResManager.loadKDString("打卡时间\"{0}\"对应的考勤周期日期已冻结。","SignImportValidator_3", "wtc-wtpm-opplugin");
            // Unlike the other messages, this one shows the full punch date and time, converted to
            // the system time zone and printed as a LocalDateTime string.
            String desc = MessageFormat.format(msg, signDateTime.toInstant()
                            .atZone(KDDateUtils.getSysTimeZone().toZoneId())
                            .toLocalDateTime()
                            .toString());
            addErrorMessage(dataEntity, desc);
        }
    }

}
