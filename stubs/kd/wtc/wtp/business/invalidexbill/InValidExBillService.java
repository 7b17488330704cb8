// Stand-in for the attendance base service's invalid-exception bills: wtp_invalidexbill rows and the wtbs_sysparam setting.
package kd.wtc.wtp.business.invalidexbill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;

public final class InValidExBillService {

    private static final Log LOG = LogFactory.getLog(InValidExBillService.class);

    private static final InValidExBillService INSTANCE = new InValidExBillService();

    private static final String ENTITY = "wtp_invalidexbill";

    private InValidExBillService() {
    }

    public static InValidExBillService getInstance() {
        return INSTANCE;
    }

    /**
     * 系统参数“封存期内允许审核”；无参数行时为 false
     */
    public boolean isAllowAuditedInArchCtrl(Map<String, String> params) {
        DynamicObject[] rows = new HRBaseServiceHelper("wtbs_sysparam").query("allowauditedinarchctrl", null);
        return rows.length > 0 && rows[0].getBoolean("allowauditedinarchctrl");
    }

    /**
     * 每条记录登记一行未处理的非法单据
     */
    public void addExBills(List<InValidExBillDto> dtos) {
        if (dtos == null || dtos.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject[] rows = new DynamicObject[dtos.size()];
        for (int i = 0; i < rows.length; i++) {
            InValidExBillDto dto = dtos.get(i);
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("orgid", dto.getOrgId());
            row.set("billno", dto.getBillno());
            row.set("billtype", dto.getBilltype());
            row.set("billid", dto.getBillid());
            row.set("billentryid", dto.getBillentryid());
            row.set("attfilebo", dto.getAttfilebo());
            row.set("attfilevid", dto.getAttfilevid());
            row.set("exinfo", dto.getExinfo());
            row.set("startdate", dto.getStartdate());
            row.set("enddate", dto.getEnddate());
            row.set("handled", Boolean.FALSE);
            rows[i] = row;
        }
        helper.save(rows);
        LOG.info("InValidExBillService.addExBills size:{}", rows.length);
    }

    /**
     * 将这些单据（该单据类型）的非法单据记录标记为已处理
     */
    public void markExBillHandled(List<Long> billIds, String billType) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject[] rows = helper.query("id,handled",
            new QFilter("billid", "in", billIds).and("billtype", "=", billType).toArray());
        for (DynamicObject row : rows) {
            row.set("handled", Boolean.TRUE);
        }
        helper.save(rows);
        LOG.info("InValidExBillService.markExBillHandled billType:{}, rows:{}", billType, rows.length);
    }
}
