/*
 * Works inside the operation transaction on sign cards for three operation keys. invalid and
 * effect require a note option; access requires a returndata JSON option. Invalid and effect
 * reload the cards by id and notify the quota pool for qualifying cards while the old status is
 * still in place. They then set status, remark and modify type and write one note-history row per
 * card. Access applies per-card access tags and remarks from the parsed payload. Every branch
 * saves cards before history rows, and any exception during the work is logged and rethrown as a
 * KDBizException with a localized message.
 */
package kd.wtc.wtpm.opplugin.web.signcard;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.wtp.enums.supple.SignCardSourceEnum;

public final class SignCardOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(SignCardOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // The base operation runs first, and then one of the branches below is chosen by operation
        // key.
        super.beginOperationTransaction(args);

        String key = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        OperateOption option = this.getOption();

        // 失效原始卡
        if ("invalid".equals(key) && option.containsVariable("note")) {
            String note = option.getVariableValue("note");
            invalidSignCardCallBack(dataEntities, note, args);
        } else if ("effect".equals(key) && option.containsVariable("note")) {
            // 生效原始卡
            String note = option.getVariableValue("note");
            effectSignCardCallBack(dataEntities, note, args);
        } else if ("access".equals(key) && option.containsVariable("returndata")) {
            // 更新进出卡标识
            Map<Long, Map<String, String>> returnData = JSONObject
                .parseObject(option.getVariableValue("returndata"), new TypeReference<Map<Long, Map<String, String>>>() {});
            updateAccessTagCallBack(returnData, dataEntities);
        }
    }

    private void invalidSignCardCallBack(DynamicObject[] dataEntities, String note, BeginOperationTransactionArgs args) {
        // An empty note or no selected rows cancels the whole operation instead of saving nothing.
        if (StringUtils.isEmpty(note) || dataEntities == null || dataEntities.length == 0) {
            args.setCancelOperation(true);
            return;
        }
        // Only ids are taken from the operation's entities; the cards are reloaded with exactly
        // the fields this method changes or reads.
        Set<Long> idSet = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper signCardServiceHelper = new HRBaseServiceHelper("wtpm_signcard");
        DynamicObject[] data = signCardServiceHelper
            .load("id,status,source,remark,modifytype,attfilebo.id", new QFilter[] {new QFilter("id", "in", idSet)});
        HRBaseServiceHelper noteHisHelper = new HRBaseServiceHelper("wtpm_signnotehis");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        try {
            // Must run before the status is overwritten, because it skips cards already in the
            // target status.
            updateSupQuotaPool(data, "invalid");
            DynamicObject[] noteHisDys = new DynamicObject[data.length];
            for (int i = 0; i < data.length; i++) {
                DynamicObject row = data[i];
                // Status and modify type 0 mark invalidation here, and history type 2 is the code
                // this branch writes.
                row.set("status", "0");
                row.set("remark", note);
                row.set("modifytype", "0");

                // One history row per card, all sharing the user and timestamp taken once before
                // the loop.
                DynamicObject noteHisDy = noteHisHelper.generateEmptyDynamicObject();
                noteHisDy.set("creator", currUserId);
                noteHisDy.set("createtime", now);
                noteHisDy.set("signcardid", row.getLong("id"));
                noteHisDy.set("remark", note);
                noteHisDy.set("type", "2");
                noteHisDys[i] = noteHisDy;
            }
            // Both saves are inside the try, so a failure in either is reported with the same
            // message.
            signCardServiceHelper.save(data);
            noteHisHelper.save(noteHisDys);
        } catch (Exception exception) {
            LOG.warn("invalid error", exception);
            // The error code is empty; the localized text is what the user sees.
            throw new KDBizException(exception,
                new ErrorCode("", ResManager.loadKDString("失效原始卡失败，请稍后再试。", "SignCardOp_5", "wtc-wtpm-opplugin", new Object[0])));
        }
    }

    private void effectSignCardCallBack(DynamicObject[] dataEntities, String note, BeginOperationTransactionArgs args) {
        if (StringUtils.isEmpty(note) || dataEntities == null || dataEntities.length == 0) {
            args.setCancelOperation(true);
            return;
        }
        Set<Long> idSet = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper signCardServiceHelper = new HRBaseServiceHelper("wtpm_signcard");
        DynamicObject[] data = signCardServiceHelper
            .query("id,status,source,remark,modifytype,attfilebo.id", new QFilter[] {new QFilter("id", "in", idSet)});
        HRBaseServiceHelper noteHisHelper = new HRBaseServiceHelper("wtpm_signnotehis");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        // 过滤掉考勤档案已废弃的原始卡
        Set<Long> attFileBoIds =
            Arrays.stream(data).map(signCard -> signCard.getLong("attfilebo.id")).collect(Collectors.toSet());
        AttFileQueryParam queryParam = new AttFileQueryParam();
        // No permission check and no attendance status filter; the files this query returns are
        // treated as discarded below.
        queryParam.setAuthCheck(Boolean.FALSE);
        queryParam.setProperties("boid");
        queryParam.setSetBoIds(attFileBoIds);
        queryParam.setAttStatus(null);
        Set<String> status = new HashSet<>(2);
        status.add("-1");
        queryParam.setUsableStatus(status);
        queryParam.setBeCurrent(true);
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        Set<Long> discardAttFileBoIds =
            attFileList.stream().map(file -> file.getLong("boid")).collect(Collectors.toSet());
        // Cards whose attfilebo.id is among the returned file bo ids are left untouched.
        List<DynamicObject> legalDataList = Arrays.stream(data)
            .filter(signCard -> !discardAttFileBoIds.contains(signCard.getLong("attfilebo.id")))
            .collect(Collectors.toList());
        if (HRCollUtil.isEmpty(legalDataList)) {
            // When every card is filtered out, nothing is saved, but unlike an empty note this
            // does not cancel the operation.
            return;
        }
        DynamicObject[] legalData = legalDataList.toArray(new DynamicObject[0]);

        try {
            // Only the remaining cards reach the quota pool and the saves.
            updateSupQuotaPool(legalData, "effect");
            DynamicObject[] noteHisDys = new DynamicObject[legalData.length];
            for (int i = 0; i < legalData.length; i++) {
                DynamicObject row = legalData[i];
                // Status and modify type 1 mark effect, and history type 1 is the code this branch
                // writes.
                row.set("status", "1");
                row.set("remark", note);
                row.set("modifytype", "1");

                DynamicObject noteHisDy = noteHisHelper.generateEmptyDynamicObject();
                noteHisDy.set("creator", currUserId);
                noteHisDy.set("createtime", now);
                noteHisDy.set("signcardid", row.getLong("id"));
                noteHisDy.set("remark", note);
                noteHisDy.set("type", "1");
                noteHisDys[i] = noteHisDy;
            }
            signCardServiceHelper.save(legalData);
            noteHisHelper.save(noteHisDys);
        } catch (Exception exception) {
            LOG.warn("effect error", exception);
            throw new KDBizException(exception,
                new ErrorCode("", ResManager.loadKDString("生效原始卡失败，请稍后再试。", "SignCardOp_6", "wtc-wtpm-opplugin", new Object[0])));
        }
    }

    private void updateAccessTagCallBack(Map<Long, Map<String, String>> returnData, DynamicObject[] dataEntities) {
        // An empty payload or no selected rows returns without changes and without cancelling.
        if (HRMapUtils.isEmpty(returnData)) {
            return;
        }
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Card ids come from the payload keys; the selected entities serve only as the non-empty
        // guard.
        Set<Long> idSet = returnData.keySet();
        HRBaseServiceHelper signCardServiceHelper = new HRBaseServiceHelper("wtpm_signcard");
        DynamicObject[] data = signCardServiceHelper
            .query("id,accesstag,source,remark,modifytype,attfilebo.id", new QFilter[] {new QFilter("id", "in", idSet)});
        HRBaseServiceHelper noteHisHelper = new HRBaseServiceHelper("wtpm_signnotehis");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject[] noteHisDys = new DynamicObject[data.length];
        for (int index = 0; index < data.length; index++) {
            DynamicObject row = data[index];
            Map<String, String> map = returnData.get(row.getLong("id"));
            if (HRMapUtils.isEmpty(map)) {
                // Cards with no entry in the payload keep their values and get no history row.
                continue;
            }
            // 进/出卡标记
            String access = map.get("access");
            // The literal "empty" clears the tag; any other value, including null, is stored as
            // given.
            row.set("accesstag", HRStringUtils.equals(access, "empty") ? "" : access);
            // 修改备注
            String note = map.get("note");
            row.set("remark", note);
            // Every access change is recorded with modify type 0 and the note from the payload.
            row.set("modifytype", "0");

            DynamicObject noteHisDy = noteHisHelper.generateEmptyDynamicObject();
            noteHisDy.set("creator", currUserId);
            noteHisDy.set("createtime", now);
            noteHisDy.set("signcardid", row.getLong("id"));
            noteHisDy.set("remark", note);
            // The history type follows the new tag: on gives 3, off gives 4, and anything else,
            // including empty, gives 5.
            String type = HRStringUtils.equals("on", access) ? "3" : (HRStringUtils.equals("off", access) ? "4" : "5");
            noteHisDy.set("type", type);
            noteHisDys[index] = noteHisDy;
        }
        try {
            // All loaded cards are saved after the loop, including those skipped above.
            signCardServiceHelper.save(data);
            noteHisHelper.save(noteHisDys);
        } catch (Exception exception) {
            LOG.warn("updateAccessTag error", exception);
            throw new KDBizException(exception, new ErrorCode("",
                ResManager.loadKDString("修改进出卡标识失败，请稍后再试。", "SignCardOp_4", "wtc-wtpm-opplugin", new Object[0])));
        }
    }

    /**
     * 原始卡失效、生效操作更新配额池
     * 通知配额系统，更新额度池可用额度
     */
    private void updateSupQuotaPool(DynamicObject[] data, String evt) {
        LOG.info("SignCardOp.updateSupQuotaPool begin");
        // Null or empty input only logs.
        if (data != null && data.length > 0) {
            // Any event other than invalid is treated as effect.
            String opType = "invalid".equals(evt) ? "0" : "1";// 0-失效，1-生效
            Set<Long> signCardIds = new HashSet<>(data.length);
            for (DynamicObject signCard : data) {
                // 原始卡已是opType状态时，无需更新配额池
                if (opType.equals(signCard.getString("status"))) {
                    continue;
                }
                DynamicObject sourceDy = signCard.getDynamicObject("source");
                // Only cards whose source id equals SOURCE_1010_S are reported; cards without a
                // source are ignored. For example, take three cards: one already in the target
                // status, one from that source, and one from another source. Only one id is sent.
                if (sourceDy != null && SignCardSourceEnum.SOURCE_1010_S.getId().equals(sourceDy.getLong("id"))) {
                    signCardIds.add(signCard.getLong("id"));
                }
            }
            LOG.info("SignCardOp.updateSupQuotaPool signCardIds.size:{}", signCardIds.size());
            if (!CollectionUtils.isEmpty(signCardIds)) {
                String serviceName = "ISupSignService";
                String methodName = "signCardValidOpUpdateSupQuotaPool";
                // The remote service is called once with all ids and the op type, and never when
                // no card qualifies.
                WTCServiceHelper.invokeWtcWtpmBizService(serviceName, methodName, new Object[] {signCardIds, opType});
            }
        } else {
            LOG.info("SignCardOp.updateSupQuotaPool data is empty.");
        }
    }

}
