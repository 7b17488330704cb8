// Stand-in for the attendance base service's file query: reads wtp_attfilebase rows of the store.
package kd.wtc.wtbs.business.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

public final class AttFileQueryServiceImpl {

    private static final Log LOG = LogFactory.getLog(AttFileQueryServiceImpl.class);

    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();

    private AttFileQueryServiceImpl() {
    }

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 按档案 bo、可用状态、考勤状态、是否当前版本及附加条件查询档案版本
     */
    public List<DynamicObject> queryAttFiles(AttFileQueryParam param) {
        List<QFilter> filters = new ArrayList<>(5);
        if (param.getSetBoIds() != null) {
            filters.add(new QFilter("boid", "in", param.getSetBoIds()));
        }
        if (param.getUsableStatus() != null) {
            filters.add(new QFilter("usablestatus", "in", param.getUsableStatus()));
        }
        if (param.getAttStatus() != null) {
            filters.add(new QFilter("atttag.attendstatus", "in", param.getAttStatus()));
        }
        if (param.getBeCurrent() != null) {
            filters.add(new QFilter("iscurrentversion", "=", param.getBeCurrent()));
        }
        if (param.getFilter() != null) {
            filters.add(param.getFilter());
        }
        DynamicObject[] rows = new HRBaseServiceHelper("wtp_attfilebase")
            .query(param.getProperties(), filters.toArray(new QFilter[0]));
        return new ArrayList<>(Arrays.asList(rows));
    }

    /**
     * 按表单字段权限查询；此处无权限模型，与 queryAttFiles 相同
     */
    public List<DynamicObject> queryAttFilesByCustomAuth(AttFileF7QueryParam param) {
        LOG.info("AttFileQueryServiceImpl.queryAttFilesByCustomAuth formId:{}, appId:{}, permField:{}",
            param.getFormId(), param.getAppId(), param.getPermField());
        return queryAttFiles(param);
    }
}
