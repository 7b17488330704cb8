// Stand-in for the attendance base service's archive control: checks items against wtp_archivecontrol rows in the store.
package kd.wtc.wtbs.business.archctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlItem;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateRequest;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResponse;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.sdk.wtc.wtp.business.archctrl.model.DateRange;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public final class ArchiveControlSupport {

    private static final Log LOG = LogFactory.getLog(ArchiveControlSupport.class);

    private static final ArchiveControlSupport INSTANCE = new ArchiveControlSupport();

    private ArchiveControlSupport() {
    }

    public static ArchiveControlSupport getInstance() {
        return INSTANCE;
    }

    /**
     * 校验条目的日期是否落在其档案已封存（类型 0）或已过截止时间（类型 1）的考勤周期内。
     * 只校验封存时不看截止时间；无档案或无日期的条目通过。
     */
    public ArchiveControlValidateResponse validateDateRange(ArchiveControlValidateRequest request) {
        List<ArchiveControlItem> items = request.getArchiveControlItems() == null ? new ArrayList<>()
            : request.getArchiveControlItems();
        Set<Long> boIds = items.stream().map(ArchiveControlItem::getAttFileBoId).filter(Objects::nonNull)
            .collect(Collectors.toSet());
        List<DynamicObject> periods = boIds.isEmpty() ? new ArrayList<>()
            : Arrays.asList(new HRBaseServiceHelper("wtp_archivecontrol")
                .query("attfilebo,startdate,enddate,storage,deadline", new QFilter("attfilebo", "in", boIds).toArray()));
        Date operateTime = request.getOperateTime() == null ? new Date() : request.getOperateTime();
        List<ArchiveControlValidateResult> fails = new ArrayList<>();
        for (ArchiveControlItem item : items) {
            ArchiveControlValidateResult result = check(item, periods, operateTime, request.isOnlyCheckStorage());
            if (result != null) {
                fails.add(result);
            }
        }
        LOG.info("ArchiveControlSupport.validateDateRange bizType:{}, items:{}, fails:{}", request.getBizType(),
            items.size(), fails.size());
        return new ArchiveControlValidateResponse(fails);
    }

    private static ArchiveControlValidateResult check(ArchiveControlItem item, List<DynamicObject> periods,
        Date operateTime, boolean onlyCheckStorage) {
        DateRange range = item.getDateRange();
        if (item.getAttFileBoId() == null || range == null || range.getStartDate() == null) {
            return null;
        }
        Date start = WTCDateUtils.getDayStart(range.getStartDate());
        Date end = WTCDateUtils.getDayStart(range.getEndDate() == null ? range.getStartDate() : range.getEndDate());
        List<DynamicObject> hits = periods.stream()
            .filter(period -> period.getLong("attfilebo.id") == item.getAttFileBoId())
            .filter(period -> overlaps(period, start, end))
            .collect(Collectors.toList());
        for (DynamicObject period : hits) {
            if (period.getBoolean("storage")) {
                Date periodStart = WTCDateUtils.getDayStart(period.getDate("startdate"));
                Date periodEnd = WTCDateUtils.getDayStart(period.getDate("enddate"));
                Date failStart = periodStart != null && periodStart.after(start) ? periodStart : start;
                Date failEnd = periodEnd != null && periodEnd.before(end) ? periodEnd : end;
                return new ArchiveControlValidateResult(0, item, new DateRange(failStart, failEnd),
                    period.getDate("enddate"), period.getDate("deadline"));
            }
        }
        if (onlyCheckStorage) {
            return null;
        }
        for (DynamicObject period : hits) {
            Date deadline = period.getDate("deadline");
            if (deadline != null && deadline.before(operateTime)) {
                return new ArchiveControlValidateResult(1, item, new DateRange(start, end), period.getDate("enddate"),
                    deadline);
            }
        }
        return null;
    }

    private static boolean overlaps(DynamicObject period, Date start, Date end) {
        return WTCDateUtils.betweenDate(start, period.getDate("startdate"), period.getDate("enddate"))
            || WTCDateUtils.betweenDate(end, period.getDate("startdate"), period.getDate("enddate"))
            || WTCDateUtils.betweenDate(period.getDate("startdate"), start, end);
    }
}
