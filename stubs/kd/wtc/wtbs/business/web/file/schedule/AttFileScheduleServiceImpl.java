// Stand-in for the attendance base service's file schedules: reads the period rows (e.g. wtp_attfilecard) of files from the store.
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

public final class AttFileScheduleServiceImpl {

    private static final Log LOG = LogFactory.getLog(AttFileScheduleServiceImpl.class);

    private static final AttFileScheduleServiceImpl INSTANCE = new AttFileScheduleServiceImpl();

    private AttFileScheduleServiceImpl() {
    }

    public static AttFileScheduleServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 档案的排程行，按 attfileid（档案 bo id）分组
     */
    public Map<Long, List<DynamicObject>> queryAttFileSchedule(AttFileScheduleConfig config,
        AttFileScheduleQueryParam param) {
        Map<Long, List<DynamicObject>> byFile = new LinkedHashMap<>();
        for (DynamicObject row : queryAttFileScheduleByList(config, param)) {
            byFile.computeIfAbsent(row.getLong("attfileid"), key -> new ArrayList<>()).add(row);
        }
        return byFile;
    }

    /**
     * 档案的排程行；未给档案集合时返回全部
     */
    public List<DynamicObject> queryAttFileScheduleByList(AttFileScheduleConfig config, AttFileScheduleQueryParam param) {
        QFilter[] filters = param.getFileBoIdSet() == null ? null
            : new QFilter("attfileid", "in", param.getFileBoIdSet()).toArray();
        DynamicObject[] rows = new HRBaseServiceHelper(config.getEntityName()).query("", filters);
        LOG.info("AttFileScheduleServiceImpl.query {} load:{} rows:{}", config, param.getLoad(), rows.length);
        return new ArrayList<>(Arrays.asList(rows));
    }
}
