/*
 * Blocks making sign cards effective when their attendance file has usable status "-1". It reads
 * each record's stored attfilebo id from wtpm_signcard, then queries current attendance files
 * among those bo ids with usable status "-1" and no auth check. Each record whose bo id appears in
 * that result gets an error naming the file.
 */
package kd.wtc.wtpm.opplugin.web.sign.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtpm.common.sign.constants.SignCardConstants;
import kd.wtc.wtpm.common.sign.constants.SignCardKDString;

/**
 * 签卡生效校验插件
 **/
public class SignCardEffectValidator extends HRDataBaseValidator implements SignCardConstants {
    private static final Log LOG = LogFactory.getLog(SignCardEffectValidator.class);

    @Override
    public void validate() {
        super.validate();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        LOG.info("SignCardEffectValidator size:{}", dataEntities.length);
        // An empty batch returns before any query is made.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        Set<Long> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            ids.add(dataEntity.getDataEntity().getLong("id"));
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtpm_signcard");
        // The bo id is read from the stored wtpm_signcard row, so an unsaved change to attfilebo
        // on the in-memory entity is not considered.
        DynamicObject[] signCardDys = hrBaseServiceHelper.query("id,attfilebo.id", new QFilter[]{new QFilter("id", "in", ids)});

        // Maps a sign-card id to its attendance file bo id. It is read back per entity in the
        // final loop.
        Map<Long, Long> idMap = new HashMap<>(dataEntities.length);
        Set<Long> attFileBoIds = new HashSet<>(dataEntities.length);
        for (DynamicObject signCardDy : signCardDys) {
            idMap.put(signCardDy.getLong("id"), signCardDy.getLong("attfilebo.id"));
            attFileBoIds.add(signCardDy.getLong("attfilebo.id"));
        }
        // 查询已废弃的考勤档案
        AttFileQueryParam queryParam = new AttFileQueryParam();
        // The auth check is turned off, so files outside the user's permission scope are still
        // found.
        queryParam.setAuthCheck(Boolean.FALSE);
        queryParam.setProperties("name,id,boid");
        queryParam.setSetBoIds(attFileBoIds);
        queryParam.setAttStatus(null);
        // Only usable status "-1" is queried, and only current versions. Files with any other
        // status produce no error.
        Set<String> status = new HashSet<>(2);
        status.add("-1");
        queryParam.setUsableStatus(status);
        queryParam.setBeCurrent(true);

        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);

        // If no matching file is found, every record passes.
        if (HRCollUtil.isEmpty(attFileList)) {
            return;
        }
        // Groups the files by their "boid" value, which is compared against the sign card's
        // attfilebo id in the loop below.
        Map<Long, List<DynamicObject>> discardAttFileMap = attFileList.stream().collect(Collectors.groupingBy(file ->
                file.getLong("boid")));
        Set<Long> discardAttFileBoIds = attFileList.stream().map(file -> file.getLong("boid")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            long attFileBoId = idMap.get(id);
            if (discardAttFileBoIds.contains(attFileBoId)) {
                // The name of the first file in the group is used in the message.
                String name = discardAttFileMap.get(attFileBoId).get(0).getString("name");
                this.addErrorMessage(dataEntity, SignCardKDString.attFileDisCard(name));
            }
        }
    }
}
