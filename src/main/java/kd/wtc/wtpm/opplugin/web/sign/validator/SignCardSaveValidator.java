/*
 * Fills in the attendance file for sign cards imported from external systems, and rejects those
 * for which none can be found. Only records with a non-empty sourcesyskey are considered. Their
 * employees' numbers drive one batch query of attendance files, and the result is grouped by
 * employee number. Each such record that lacks attfilebo or attfile is matched by employee number
 * and the start of its sign day. The record then either gets both values set or gets an error.
 */
package kd.wtc.wtpm.opplugin.web.sign.validator;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.transfer.SHRTransferCommonService;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtpm.common.sign.constants.SignCardConstants;

/**
 * 签卡保存校验类
 **/
public class SignCardSaveValidator extends HRDataBaseValidator implements SignCardConstants {

    private static final Log LOG = LogFactory.getLog(SignCardSaveValidator.class);

    @Override
    public void validate() {
        // The base validation runs first. An empty batch is logged and skipped.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            LOG.info("SignCardSaveValidator size is 0");
            return;
        }
        LOG.info("SignCardSaveValidator size:{}", dataEntities.length);
        // 筛选外部系统导入的数据
        List<ExtendedDataEntity> extendedDataEntityList = Arrays.stream(dataEntities)
                .filter(extendedDataEntity -> WTCStringUtils
                .isNotEmpty(extendedDataEntity.getDataEntity().getString("sourcesyskey")))
                .collect(Collectors.toList());

        // Records without a sourcesyskey are not checked at all, even if their attendance file is
        // missing.
        List<DynamicObject> signCardDys = extendedDataEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        // 员工信息(多员工)
        List<DynamicObject> employeeList = signCardDys.stream().map(dynamicObject -> dynamicObject.getDynamicObject("employee"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Records without an employee are left out of the query. Duplicate employee numbers are
        // harmless inside the "in" filter.
        List<String> empnumbers = employeeList.stream().map(dynamicObject -> dynamicObject.getString("empnumber")).collect(Collectors.toList());
        // 按员工编号查询考勤档案
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(AttFileQueryParam.usuallyProperties,
                new QFilter("empnumber", "in", empnumbers));
        // beCurrent is set to null rather than true, as used in the other attendance file queries
        // here.
        attFileQueryParam.setBeCurrent(null);
        List<DynamicObject> attFilesByEmpnumbers = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
        // Grouped by employee.empnumber, which is the same path read from each sign card at the
        // lookup below.
        Map<String, List<DynamicObject>> attFilesGroupByEmpnum = attFilesByEmpnumbers.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("employee.empnumber")));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
            DynamicObject signCardDy = extendedDataEntity.getDataEntity();
            // 批量导入的考勤日期为日，取日的开始时间
            Date signpoint = WTCDateUtils.getDayStart(signCardDy.getDate("signpoint"));
            String empNum = signCardDy.getString("employee.empnumber");
            // 未指定考勤档案时按员工编号和日期匹配
            if (signCardDy.get("attfilebo") == null || signCardDy.get("attfile") == null) {
                // Two lookups use the same employee number and day; the one with the extra true
                // flag supplies attfilebo, the other supplies attfile.
                DynamicObject attFileBo = SHRTransferCommonService.getAttFile(attFilesGroupByEmpnum, empNum, signpoint, true);
                DynamicObject attFile = SHRTransferCommonService
                        .getAttFile(attFilesGroupByEmpnum, empNum, signpoint);
                // Both lookups must succeed. Otherwise the error shows the employee number and the
                // day, formatted in the system time zone with the user's date format.
                if (attFileBo != null && attFile != null) {
                    signCardDy.set("attfilebo", attFileBo);
                    signCardDy.set("attfile", attFile);
                } else {
                    this.addErrorMessage(extendedDataEntity, WTCStringUtils
                            .format(ResManager.loadKDString("员工编号：%s，日期：%s，考勤档案为空。",
                            "SignCardSaveValidator_0", "wtc-wtpm-opplugin", new Object[0]),
                            empNum, WTCInteDateUtil
                            .formatLocalDateBySysTzAndUserFmt(WTCDateUtils.toLocalDate(signpoint))));
                }
            }
        }
    }

}
