/*
 * Checks migrated multi-card attendance records during save and fills in the fields they arrive
 * without. validate keeps only entities that have a sourcesyskey, then loads everything it needs
 * in batches, once: attendance files by employee number, duty shifts over the span from the
 * earliest to the latest shift date, and card schedules keyed by file boid. A loop over the
 * records then picks the attendance file valid on each shift date and fills shift, date type,
 * card, weekday and the punch entries. getPunchCard turns an entry's s1..s6 code into a time and
 * point constant taken from the shift. Any gap that cannot be filled becomes an error message on
 * that record rather than an exception.
 */
package kd.wtc.wtpm.opplugin.web.multicard.validator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.common.DateType;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.transfer.SHRTransferCommonService;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.constants.MulticardConstants;

/**
 *  Description:多卡考勤操作校验器
 */
public class MulticardSaveValidator extends HRDataBaseValidator implements MulticardConstants{
    private static final Log LOG = LogFactory.getLog(MulticardSaveValidator.class);

    /**
     * getPunchCard writes these point identifiers to pointdesc; WC_ constants go with shift start
     * times and AC_ constants with end times, numbered by the position of the shift detail.
     */
    private static final Long WC_001 = 1447821662987747328L;
    private static final Long AC_001 = 1447821662987747329L;
    private static final Long WC_002 = 1447822186277504001L;
    private static final Long AC_002 = 1447822186277504002L;
    private static final Long WC_003 = 1448585657709495297L;
    private static final Long AC_003 = 1448585657709495298L;

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            LOG.warn("MulticardSaveValidator dataEntities is null");
            return;
        }
        LOG.info("MulticardSaveValidator size:{}", dataEntities.length);
        // 只处理迁移的数据
        List<ExtendedDataEntity> extendedDataEntityList = Arrays.stream(dataEntities).filter(extendedDataEntity -> WTCStringUtils.isNotEmpty(extendedDataEntity.getDataEntity().getString("sourcesyskey"))).collect(Collectors.toList());
        // This return is required before shiftdateTreeSet.first() and last(), which throw
        // NoSuchElementException on an empty set.
        if (extendedDataEntityList.isEmpty()) {
            return;
        }

        // multicardDys keeps the order of extendedDataEntityList, and both feed the batch queries,
        // so each lookup in the loop reads a map or the response instead of querying per record.
        List<DynamicObject> multicardDys = extendedDataEntityList.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // 班次日期，用于取查询区间的最大最小值
        TreeSet<Date> shiftdateTreeSet = multicardDys.stream().map(dynamicObject -> WTCDateUtils.getDayStart(dynamicObject.getDate("shiftdate"))).collect(Collectors.toCollection(TreeSet::new));

        // queryAttFiles key:empnumber
        List<DynamicObject> employeeLst = multicardDys.stream().map(dynamicObject -> dynamicObject.getDynamicObject("employee")).filter(Objects::nonNull).collect(Collectors.toList());
        List<String> empnumbers = employeeLst.stream().map(dynamicObject -> dynamicObject.getString("empnumber")).collect(Collectors.toList());
        // The in-filter returns every file version of these employees; grouping them by employee
        // number lets each record later choose the version that matches its own date.
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(AttFileQueryParam.usuallyProperties, new QFilter("empnumber", "in", empnumbers));
        List<DynamicObject> attFilesByEmpnumbers = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
        // 考勤档案按 employee.empnumber 分组
        Map<String, List<DynamicObject>> attFilesGroupByEmpnum = attFilesByEmpnumbers.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("employee.empnumber")));

        //1、班次：查询排班结果，获取排班明细里面的班次。
        //2、日期：取星期几。
        //3、打卡点名称和时间：同班次排班明细进出打卡设置顺序对应。
        //4、考勤档案：根据员工工号查询考勤档案。
        //5、考勤卡号：根据考勤档案查询考勤卡号。
        //6、日期类型：通过查询日期类型的接口批量查询得到。
        List<Long> attFileBoIds = attFilesByEmpnumbers.stream().map(dynamicObject -> dynamicObject.getLong("boid")).collect(Collectors.toList());
        // The dates are day starts, so first() and last() cover every shift date in the batch;
        // shift dates on the 3rd, 5th and 9th query the 3rd through the 9th in a single call for
        // all files.
        DutyShiftResponse dutyShiftResponse = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBoIds, shiftdateTreeSet.first(), shiftdateTreeSet.last());
        // queryCard's map is keyed by the attfileid field and is read below with a file's boid;
        // repeated boids collapse in the HashSet.
        Map<Long, List<DynamicObject>> cardGroupByAttFileBoId = queryCard(Sets.newHashSet(attFileBoIds));

        // Counts entry rows across all migrated records so that one genGlobalLongIds call supplies
        // every new entry id; Math.toIntExact throws if the total exceeds the int range.
        long size = multicardDys.stream().map(multicardDy -> multicardDy.getDynamicObjectCollection("entryentity")).mapToLong(Collection::size).sum();
        long[] entryids = DB.genGlobalLongIds(Math.toIntExact(size));
        // Ids are taken in loop order and only when an entry is renumbered, so records that stop
        // early leave ids unused.
        PrimitiveIterator.OfLong idIterator = Arrays.stream(entryids).iterator();

        // 补全缺失字段
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
            DynamicObject multicardDy = extendedDataEntity.getDataEntity();
            // Normalising to day start makes this date match the values used for the range query
            // and the duty shift lookups.
            Date shiftdate = WTCDateUtils.getDayStart(multicardDy.getDate("shiftdate"));
            String empNum = multicardDy.getString("employee.empnumber");
            // This prefix is shared by every error for the record and carries the employee number
            // and the shift date, formatted in the system time zone and the user's format.
            String errorMsg = WTCStringUtils.format(ResManager.loadKDString("员工编号：%s，日期：%s，", "MulticardSaveValidator_0", "wtc-wtpm-opplugin", new Object[0]), empNum, WTCInteDateUtil.formatLocalDateBySysTzAndUserFmt(WTCDateUtils.toLocalDate(shiftdate)));
            // Chooses, from the employee's file versions, the one that applies on the shift date;
            // without it nothing further is filled for this record.
            DynamicObject attfile = SHRTransferCommonService.getAttFile(attFilesGroupByEmpnum, empNum, shiftdate);
            if (attfile == null) {
                this.addErrorMessage(extendedDataEntity, errorMsg + ResManager.loadKDString("考勤档案为空。", "MulticardSaveValidator_1", "wtc-wtpm-opplugin", new Object[0]));
                continue;
            }
            // Both the boid and the version id are stored; the shift, date type and card lookups
            // below all use the boid.
            multicardDy.set("attfilebo", attfile.getLong("boid"));
            multicardDy.set("attfile", attfile.getLong("id"));

            Optional<Shift> shiftByAttFileBoId = dutyShiftResponse.getShiftByAttFileBoId(attfile.getLong("boid"), shiftdate);
            if (shiftByAttFileBoId.isPresent()) {
                Shift shift = shiftByAttFileBoId.get();
                // Every detail gets the shift date as its check date before its absolute start and
                // end dates are read for punch points.
                shift.getShiftDetailList().forEach(shiftDetail -> shiftDetail.setCheckDate(shiftdate));
                //班次
                if (multicardDy.get("shift") == null) {
                    // Imported values are kept; only a null shift is filled with the shift's boid.
                    multicardDy.set("shift", shift.getBoId());
                }
                Optional<DutyShift> dutyShift = dutyShiftResponse.getDutyShift(attfile.getLong("boid"), shiftdate);
                //日期类型
                if (dutyShift.isPresent()&& dutyShift.get().getDateTypeModel()!=null) {
                    DateType dateType = dutyShift.get().getDateTypeModel();
                    if (multicardDy.get("datetype") == null) {
                        multicardDy.set("datetype", dateType.getId());
                    }
                } else {
                    // A missing date type only records an error; card, weekday and entries are
                    // still processed.
                    this.addErrorMessage(extendedDataEntity, errorMsg + ResManager.loadKDString("日期类型为空。", "MulticardSaveValidator_3", "wtc-wtpm-opplugin", new Object[0]));
                }
                // 考勤卡号：从考勤档案的考勤卡中按班次日期获取
                if (WTCStringUtils.isEmpty(multicardDy.getString("attcard"))) {
                    // These are the card schedules of the file's boid; a null list, or one that
                    // holds only nulls, counts as having no card.
                    List<DynamicObject> cardDys = cardGroupByAttFileBoId.get(attfile.getLong("boid"));
                    if (WTCCollections.isEmpty(cardDys) || WTCCollections.isEmpty(cardDys.stream().filter(Objects::nonNull).collect(Collectors.toList()))) {
                        this.addErrorMessage(extendedDataEntity, errorMsg + ResManager.loadKDString("考勤卡号为空。", "MulticardSaveValidator_4", "wtc-wtpm-opplugin", new Object[0]));
                        // continue leaves the weekday and the entries as imported for this record.
                        continue;
                    }
                    List<DynamicObject> cardDyList = cardDys.stream().filter(Objects::nonNull).collect(Collectors.toList());
                    // The first schedule whose startdate to enddate range contains the shift date
                    // wins, in the order the query returned them.
                    Optional<DynamicObject> optional = cardDyList.stream().filter(dy -> WTCDateUtils.betweenDate(shiftdate, dy.getDate("startdate"), dy.getDate("enddate"))).findFirst();
                    if (optional.isPresent()) {
                        multicardDy.set("attcard", optional.get().getString("card"));
                    } else {
                        this.addErrorMessage(extendedDataEntity, errorMsg + ResManager.loadKDString("考勤卡号为空。", "MulticardSaveValidator_4", "wtc-wtpm-opplugin", new Object[0]));
                    }
                }
                //星期
                if (multicardDy.get("week") == null) {
                    // ISO day of week, from 1 for Monday to 7 for Sunday; a shift date on a
                    // Wednesday stores 3.
                    multicardDy.set("week", WTCDateUtils.toLocalDate(shiftdate).getDayOfWeek().getValue());
                }

                DynamicObjectCollection entryColl = multicardDy.getDynamicObjectCollection("entryentity");
                // Entries are ordered by effectivepoint, so seq and the new ids follow time order,
                // not the imported row order; each entry needs an effectivepoint, because a null
                // one makes the comparator throw.
                List<DynamicObject> sortedEntries = entryColl.stream().sorted(Comparator.comparing(dy -> dy.getDate("effectivepoint"))).collect(Collectors.toList());
                for (int i = 0; i < sortedEntries.size(); i++) {
                    DynamicObject entryentity = sortedEntries.get(i);
                    if (idIterator.hasNext()) {
                        // Any existing id is replaced with a newly generated one while ids remain.
                        entryentity.set("id", idIterator.next());
                    }
                    // seq starts at 0, so three entries become 0, 1 and 2.
                    entryentity.set("seq", i);

                    // Only an empty mustpoint is derived; presetbiz1 holds the s1..s6 code passed
                    // to getPunchCard.
                    if(entryentity.get("mustpoint")==null){
                        String pointdesc = entryentity.getString("presetbiz1");
                        Tuple<Date, Long> punchCard = getPunchCard(shift, pointdesc);
                        if (punchCard != null) {
                            entryentity.set("mustpoint", punchCard.getKey());
                            entryentity.set("pointdesc", punchCard.getValue());
                        } else {
                            // A null tuple means an empty or unknown code or a shift with too few
                            // working details; the record gets an error and the remaining entries
                            // are still processed.
                            this.addErrorMessage(extendedDataEntity, errorMsg + ResManager.loadKDString("获取应打卡点失败。", "MulticardSaveValidator_5",
                                    "wtc-wtpm-opplugin", new Object[0]));
                        }
                    }
                    // 员工信息
                    if (entryentity.getLong("employeeid") == 0) {
                        // An employeeid that reads as 0 is treated as unset and is filled from the
                        // header employee.
                        entryentity.set("employeeid", multicardDy.getLong("employee.id"));
                    }
                }

            } else {
                // Without a shift for the file on that date, none of the other fields or entries
                // are filled.
                this.addErrorMessage(extendedDataEntity, errorMsg + ResManager.loadKDString("班次为空。", "MulticardSaveValidator_2", "wtc-wtpm-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Loads the card schedules for all file boids in one query and groups them by attfileid, so
     * each list holds every card period of one file; files without cards are absent from the map.
     */
    private Map<Long, List<DynamicObject>> queryCard(Set<Long> attfileBoIdSet) {
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setFileBoIdSet(attfileBoIdSet);
        List<DynamicObject> attCardlist = AttFileScheduleServiceImpl.getInstance().queryAttFileScheduleByList(AttFileScheduleConfig.CARD, param);
        return attCardlist.stream().collect(Collectors.groupingBy(dy -> dy.getLong("attfileid")));
    }

    // s1~s6 依次对应前三段班次明细的上班、下班打卡点
    private Tuple<Date,Long> getPunchCard(Shift shift,String pointdesc){
        // An empty code and unknown codes return null.
        if (pointdesc == null) {
            return null;
        }
        Tuple<Date,Long> res=null;
        // Details whose outWorkType is B are dropped, so the positions that s1..s6 count refer to
        // the remaining details; with details [work, B, work], s3 and s4 refer to the third
        // detail.
        List<ShiftDetail> shiftDetailList=shift.getShiftDetailList().stream().filter(shiftDetail -> !"B".equals(shiftDetail.getOutWorkType())).collect(Collectors.toList());
        switch (pointdesc){
            case "s1":
                // Each case checks the list size, so a shift with fewer details returns null
                // instead of causing an index error; s5 and s6 need at least three details.
                if(shiftDetailList.size()>0){
                    res= new Tuple<>(shiftDetailList.get(0).getAbsoluteShiftStartDate(), WC_001);
                }
                break;
            case "s2":
                if(shiftDetailList.size()>0){
                    res= new Tuple<>(shiftDetailList.get(0).getAbsoluteShiftEndDate(), AC_001);
                }
                break;
            case "s3":
                if(shiftDetailList.size()>1){
                    res= new Tuple<>(shiftDetailList.get(1).getAbsoluteShiftStartDate(), WC_002);
                }
                break;
            case "s4":
                if(shiftDetailList.size()>1){
                    res= new Tuple<>(shiftDetailList.get(1).getAbsoluteShiftEndDate(), AC_002);
                }
                break;
            case "s5":
                if(shiftDetailList.size()>2){
                    res= new Tuple<>(shiftDetailList.get(2).getAbsoluteShiftStartDate(), WC_003);
                }
                break;
            case "s6":
                if(shiftDetailList.size()>2){
                    res= new Tuple<>(shiftDetailList.get(2).getAbsoluteShiftEndDate(), AC_003);
                }
                break;
            default:break;
        }
        return res;
    }
}
