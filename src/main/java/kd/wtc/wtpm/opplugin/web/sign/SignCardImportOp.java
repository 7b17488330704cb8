/*
 * Prepares imported sign-card records before the operation transaction runs. The validators added
 * depend on the invoker variables. Then beforeExecuteOperationTransaction batch-loads two lookups,
 * both keyed by attendance file bo id: the attendance cards and the auth field maps. For each
 * record it fills in org, employee, attendance file, card, UTC sign point and status. Both lookups
 * are queried once per operation and then read per record, so the per-record loop makes no further
 * queries.
 */
package kd.wtc.wtpm.opplugin.web.sign;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtbs.business.auth.HRAuthUtil;
import kd.wtc.wtbs.business.util.attfilef7.AttFileF7Utils;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.attfileauth.AttFileAuth;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.common.sign.constants.SignCardConstants;
import kd.wtc.wtpm.opplugin.web.sign.validator.SignCardSaveValidator;
import kd.wtc.wtpm.opplugin.web.sign.validator.SignImportValidator;

/**
 * 签卡导入操作插件
 **/
public final class SignCardImportOp extends HRDataBaseOp implements SignCardConstants {

    /**
     * Declared but not read anywhere in this class.
     */
    private static final String _ID = "_id";

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        Map<String, String> variables = getOption().getVariables();
        // Both flags read the same invoker variable, "hrinvokerparam#operate". When it is absent,
        // getOrDefault returns null, and the literal-first equals then yields false.
        boolean isTransSyncValidator = "migrationValidate".equals(variables.getOrDefault("hrinvokerparam#operate", null));
        boolean isTransSyncData = "syncData".equals(variables.getOrDefault("hrinvokerparam#operate", null));
        // The save validator is added only for migration validation or sync data calls. The import
        // validator is always added.
        if (isTransSyncData || isTransSyncValidator) {
            args.addValidator(new SignCardSaveValidator());
        }
        args.addValidator(new SignImportValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The list can contain duplicate bo ids when several records share an attendance file. The
        // card query collapses them into a set.
        List<Long> attFileBoIdList = Arrays.stream(dataEntities).map(item -> item.getLong("attfilebo.id")).collect(Collectors.toList());

        /**获取考勤档案关联考勤卡*/
        Map<Long, List<DynamicObject>> attCardMap = this.getAttCardListMap(attFileBoIdList);

        /** 获取考勤档案对象 */
        List<AttFileAuth> attFileAuthList = AttFileF7Utils.getAttFileAuthList(attFileBoIdList);
        List<Map<String, Object>> attFileAuthMapList = HRAuthUtil.getAuthFieldByAttFileBatch(attFileAuthList);
        // If two auth maps carry the same "attFileBoId", the merge function keeps the later one,
        // so each bo id maps to exactly one auth map.
        Map<Object, Map<String, Object>> attFileAuthMap = attFileAuthMapList.stream().collect(Collectors.toMap(item -> item.get("attFileBoId"), Function.identity(), (old, newValue) -> newValue));

        for (DynamicObject dataEntity : dataEntities) {
            long attFileBoId = dataEntity.getLong("attfilebo.id");
            /**处理数据来源*/
            if (ObjectUtils.isEmpty(dataEntity.get("source"))) {
                // A source already given in the import is kept. Only an empty source is set to the
                // import source id.
                dataEntity.set("source_id", SOURCE_IMPORT_ID);
            }
            //通过考勤档案Id 获取人员信息等
            Map<String, Object> attFileAuth = attFileAuthMap.get(attFileBoId);
            // Org, employee and attendance file come from the auth map, not from the imported
            // values. attfilebo is also overwritten with the map's "attFileBoId".
            dataEntity.set("org_id", attFileAuth.get("org"));
            dataEntity.set("employee_id", attFileAuth.get("employee.id"));
            dataEntity.set("attfile_id", attFileAuth.get("attFileId"));
            dataEntity.set("attfilebo_id", attFileAuth.get("attFileBoId"));

            Date signDate = dataEntity.getDate("signpoint");
            // The card is chosen by the sign date. If no card range covers that day, the card is
            // an empty string.
            dataEntity.set("attcard", getAttCard(attCardMap, attFileBoId, signDate));
            dataEntity.set("signpointutc", getZeroTime(signDate, dataEntity.getDynamicObject("timezone")));
            // Every imported record is given status "1", whatever status it arrived with.
            dataEntity.set("status", "1");
        }
    }


    /**
     * 通过考勤档案获取该员工的 考勤卡
     *
     * @param attCardMap 考勤卡映射, key:考勤档案boId value:该boId下的考勤卡
     * @param signDate   签卡时间
     */
    private String getAttCard(Map<Long, List<DynamicObject>> attCardMap, long attFileBoId, Date signDate) {
        // Starts as the empty string. It stays empty when the bo id has no cards or when no card's
        // date range covers the sign day.
        String card = "";
        List<DynamicObject> attCardList = attCardMap.get(attFileBoId);
        if (!CollectionUtils.isEmpty(attCardList)) {
            // The sign time is cut to midnight so that it compares day by day against card dates.
            // For example, a sign at 14:30 on day D becomes D 00:00. A card with enddate D then
            // still matches, because both bounds are inclusive.
            Date zeroSignDate = WTCDateUtils.getZeroDate(signDate);
            Optional<DynamicObject> first = attCardList.stream()
                    .filter(item -> item.getDate("startdate").compareTo(zeroSignDate) <= 0 && item.getDate("enddate").compareTo(zeroSignDate) >= 0)
                    .findFirst();
            // findFirst takes the first matching card in list order, so when card ranges overlap,
            // the earlier card in the list wins.
            if (first.isPresent()) {
                card = first.get().getString("card");
            }
        }
        return card;
    }

    /**
     * 获取对应的考勤卡信息
     */
    private Map<Long, List<DynamicObject>> getAttCardListMap(List<Long> attFileBoIdList) {
        //考勤卡
        AttFileScheduleQueryParam attFileScheduleQueryParam = new AttFileScheduleQueryParam();
        // Duplicate bo ids are removed before the query. setLoad(TRUE) asks the schedule service
        // to load the card records.
        attFileScheduleQueryParam.setFileBoIdSet(Sets.newHashSet(attFileBoIdList));
        attFileScheduleQueryParam.setLoad(Boolean.TRUE);
        // Uses the CARD schedule config. The result map is keyed by attendance file bo id, as
        // getAttCard expects.
        return AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.CARD, attFileScheduleQueryParam);
    }

    /**
     * 获取 UTC 时间
     */
    private Date getZeroTime(Date date, DynamicObject timezone) {
        // A record with no sign point gets a null UTC sign point instead of an exception.
        if (date == null) {
            return null;
        }
        LocalDateTime signPointLocal = WTCDateUtils.toLocalDateTime(date);
        int timeDif = timezone.getInt("timedif");
        // Subtracts the time zone's hour offset to turn local time into UTC. For example, with
        // timedif 8, a local 10:00 becomes 02:00.
        LocalDateTime localDateTime = signPointLocal.plusHours(timeDif * -1);
        return WTCDateUtils.toDate(localDateTime);
    }


}
