/*
 * Validates supplement-card bills for save, submit and related operations. validate first runs
 * open API checks and sets model ids for each bill. It then splits the bills into originals and
 * cancel change bills (iscancel true) and runs doValidateSupSignBill once per group. That method
 * checks required fields, excludes bills on a discarded attendance file, builds AdCheckVo results,
 * appends them to adCheckVoOpList and runs the original or change check. Failed rows become entry
 * errors through transferToValidationResult, and passed rows with warnings become form warnings
 * through setFormWarnMsg.
 */
package kd.wtc.wtpm.opplugin.web.suppleapply.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillOpenApiService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillValidateOutputInfoService;
import kd.wtc.wtbs.business.web.applybill.validation.service.BillValidationService;
import kd.wtc.wtbs.common.bill.validation.BillValidationResult;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.business.signcard.supplyapply.service.SupSignService;
import kd.wtc.wtpm.business.signcard.validator.SupSignCheckServiceHandler;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.opplugin.web.suppleapply.bill.SupSignSaveOp;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补卡单校验器
 *
 */
public class SupSignValidator extends HRCoreBaseBillValidator {

    /**
     * Log lines from this validator are written under the SupSignSaveOp logger name.
     */
    private static final Log LOG = LogFactory.getLog(SupSignSaveOp.class);

    /**
     * Operations for which validate sets the model id on the detail rows.
     */
    private static final Set<String> VERIFY_OP_LIST = ImmutableSetUtil.of("save", "submit", "submiteffect");

    /**
     * 校验规则的结果
     */
    private List<AdCheckVo> adCheckVoOpList;

    /**
     * The list created here is private to this validator, so no operation sees its results.
     */
    public SupSignValidator() {
        adCheckVoOpList = new ArrayList<>(16);
    }

    /**
     * Keeps the caller's list reference, so results appended during validation are visible to the
     * operation that passed it in.
     */
    public SupSignValidator(List<AdCheckVo> adCheckVoList) {
        adCheckVoOpList = adCheckVoList;
    }

    @Override
    public void validate() {
        super.validate();

        List<ExtendedDataEntity> allEntity = Lists.newArrayList(getDataEntities());
        List<ExtendedDataEntity> originBillExtDys = new ArrayList<>(10);
        // 补卡变更单
        List<ExtendedDataEntity> changeBillExtDys = new ArrayList<>(allEntity.size());

        // Open API calls get extra steps. Attachment file info is set on every bill, and the
        // existing bill info is loaded once for the whole batch, then reused for each bill.
        boolean fromOpenApi = BillCommonService.getInstance().isFromOpenApi(getOption());

        Map<String, DynamicObject> existBillInfo = null;
        if (fromOpenApi) {
            List<DynamicObject> billDyns = Arrays.stream(this.getDataEntities())
                    .map(ExtendedDataEntity::getDataEntity)
                    .collect(Collectors.toList());
            BillOpenApiService.getInstance().setBillAttFileInfo(billDyns);

            existBillInfo = BillOpenApiService.getInstance().
                    getExistBillInfo(this.getDataEntities(), "entryentity", "iscancel");
        }

        for (ExtendedDataEntity extendedDataEntity : allEntity) {
            if (fromOpenApi) {
                List<String> errInfo = BillOpenApiService.getInstance().
                        changeBillCheck(extendedDataEntity, "entryentity", "iscancel", existBillInfo);
                // A null list means the open API check found nothing for that bill.
                if (errInfo != null) {
                    for (String err : errInfo) {
                        this.addErrorMessage(extendedDataEntity, err);
                    }
                }
            }
            if (VERIFY_OP_LIST.contains(getOperateKey())) {
                BillCommonService.getInstance().setModelId(extendedDataEntity.getDataEntity(), true, "entryentity");
            }

            // Bills whose iscancel property is set to true are checked as change bills. Bills
            // without that property are treated as originals.
            if (extendedDataEntity.getDataEntity().containsProperty("iscancel")
                && extendedDataEntity.getDataEntity().getBoolean("iscancel")) {
                changeBillExtDys.add(extendedDataEntity);
                continue;
            }
            originBillExtDys.add(extendedDataEntity);
        }
        // Each group is validated separately, originals with isOriginBill true, so one batch can
        // call doValidateSupSignBill twice.
        if (WTCCollections.isNotEmpty(originBillExtDys)) {
            doValidateSupSignBill(originBillExtDys, true);
        }

        if (WTCCollections.isNotEmpty(changeBillExtDys)) {
            doValidateSupSignBill(changeBillExtDys, false);
        }
    }

    private void doValidateSupSignBill(List<ExtendedDataEntity> dataEntities, boolean isOriginBill) {
        // A bill with no employee or no detail rows records an error and is left out of the
        // checks below; the other bills of this group are still checked.
        List<ExtendedDataEntity> checkEntities = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject supSignBillDy = dataEntity.getDataEntity();
            SupSignService.fillDyId(supSignBillDy);
            // 补卡的人员信息
            long personId = supSignBillDy.getLong("employee.id");
            if (personId == 0) {
                // 请选择补卡人员
                this.addErrorMessage(dataEntity, SupSignKDString.selectPerson());
                continue;
            }
            // 补卡信息
            DynamicObjectCollection supSignInfoColl = supSignBillDy.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(supSignInfoColl)) {
                // 至少有一条补卡信息
                this.addErrorMessage(dataEntity, SupSignKDString.mustOne());
                continue;
            }
            checkEntities.add(dataEntity);
        }

        List<DynamicObject> billDataEntityList = Lists.newArrayListWithExpectedSize(checkEntities.size());
        Map<Long, String> discardAttFileBoIdMap = BillCommonService.getInstance()
            .getDiscardAttFileBoId(checkEntities.toArray(new ExtendedDataEntity[0]));
        for (ExtendedDataEntity dataEntity : checkEntities) {
            DynamicObject formEntity = dataEntity.getDataEntity();
            DynamicObject attFile = formEntity.getDynamicObject("attfile");
            // A bill whose attendance file id maps to a discarded file number gets an error naming
            // that number and is left out of the check.
            String attFileNumber = discardAttFileBoIdMap.get(attFile.getLong("id"));
            if (HRStringUtils.isNotEmpty(attFileNumber)) {
                this.addErrorMessage(dataEntity, BillUnifyKDStringHelper.notEffAttFile(BillTypeEnum.SUPPLEMENTBILL.getBillName(), attFileNumber));
            } else {
                billDataEntityList.add(formEntity);
            }
        }

        // When every bill is on a discarded file, there is nothing left to check.
        if (billDataEntityList.isEmpty()) {
            return;
        }

        // 生成补卡校验结果对象
        List<AdCheckVo> adCheckVoList = AdCheckService.genAdCheckVoListForSingleBill(billDataEntityList);
        // 补卡类型
        String applyType = dataEntities.get(0).getDataEntity().getString("applytyperadio");
        // The apply type of the group's first bill applies to all of them. "1" gives OTHER_BILL,
        // and any other value, including null, gives SELF_BILL.
        SignCardBillTypeEnum billTypeEnum = "1".equals(applyType) ? SignCardBillTypeEnum.OTHER_BILL : SignCardBillTypeEnum.SELF_BILL;

        OperateOption option = getOption();
        String appId = BillCommonService.getInstance().getAppIdFromOp(option);
        SupSignCheckServiceHandler serviceHandler = new SupSignCheckServiceHandler(adCheckVoList, billTypeEnum, appId);
        serviceHandler.setFormOpKey(this.getOperateKey());

        // The AdCheckVo objects themselves are added before the check runs, so anything the check
        // records on them is also seen through the shared list.
        adCheckVoOpList.addAll(adCheckVoList);

        boolean checkResult;
        if (isOriginBill) {
            checkResult = serviceHandler.supSignCheck();
        } else {
            checkResult = serviceHandler.changeBillCheck();
        }

        // A false result turns each failing entry into an error. The warning step below still
        // runs, but setFormWarnMsg skips bills that already have errors.
        if (!checkResult) {
            LOG.info("SupSignValidator.doValidateSupSignBill not check pass");
            this.addErrorMessage(dataEntities, adCheckVoList);
        }

        boolean fromImport = BillCommonService.getInstance().isFromImport(getOption());
        boolean fromOpenApi = BillCommonService.getInstance().isFromOpenApi(getOption());
        // Imports and open API calls get no rule warnings.
        if (!fromImport && !fromOpenApi) {
            this.setFormWarnMsg(dataEntities, adCheckVoList);
        }
        LOG.info("SupSignValidator.doValidateSupSignBill all check pass");
    }

    /**
     * Converts the failing results into a BillValidationResult and hands it to the output service,
     * together with this validator's prompt and error callbacks, for it to report.
     */
    private void addErrorMessage(List<ExtendedDataEntity> dataEntities,
                                 List<AdCheckVo> adCheckVoList) {
        BillValidationResult billValidationResult = transferToValidationResult(dataEntities, adCheckVoList);
        new BillValidateOutputInfoService(this,
                this::addPromptInfo,
                this::addErrorMessage,
                BillTypeEnum.SUPPLEMENTBILL,
                billValidationResult).addErrorMessage();

    }

    private BillValidationResult transferToValidationResult(List<ExtendedDataEntity> dataEntities, List<AdCheckVo> adCheckVoList) {
        // Results are looked up by entry id. If two results share an id, the first is kept.
        Map<Long, AdCheckVo> adCheckVoMap = adCheckVoList.stream()
                .collect(Collectors.toMap(AdCheckVo::getEntryId, Function.identity(), (v1, v2) -> v1));

        BillValidationResult result = new BillValidationResult();

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            BillValidationResult billValidationResult = new BillValidationResult();
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long billId = dataEntity.getLong("id");
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
            // Maps each row id to its position in entryentity, so each error points at a row
            // index. On duplicate ids the first index is kept; for example, rows with ids 11, 12,
            // 13 map to 0, 1, 2.
            Map<Long, Integer> entryIdIndexMap = entryColl.stream()
                    .collect(Collectors.toMap(item -> item.getLong("id"), entryColl::indexOf, (v1, v2) -> v1));


            for (DynamicObject entryDyn : entryColl) {
                long billEntryId = entryDyn.getLong("id");
                AdCheckVo adCheckVo = adCheckVoMap.get(billEntryId);
                // A row with no result, or whose result passed, produces no error.
                if (adCheckVo != null && !adCheckVo.isCheckPass()) {
                    Integer index = entryIdIndexMap.getOrDefault(billEntryId, -1);
                    billValidationResult.addEntryError(index, billId, billEntryId, adCheckVo.getErrorMsg(), null);
                }
            }

            // Messages are formatted per bill before that bill's result is merged into the
            // combined result returned for the batch.
            BillValidationService.formatErrorMsg(BillResponse.of(billValidationResult), dataEntity, false);
            result.merge(billValidationResult);
        }
        return result;
    }


    /**
     * 设置单据的校验提示
     *
     * @param dataEntities 数据集合
     * @param adCheckVoList 校验结果集
     */
    private void setFormWarnMsg(List<ExtendedDataEntity> dataEntities, List<AdCheckVo> adCheckVoList) {
        // Only results that passed the check but failed the warning check are kept. They are
        // grouped by getId and later looked up by bill id.
        Map<Long, List<AdCheckVo>> notPassCheckMap = adCheckVoList.stream()
            .filter(item -> item.isCheckPass() && !item.isCheckWarningPass())
            .collect(Collectors.groupingBy(AdCheckVo::getId));

        // 只有校验通过的单据才需要进行规则提示
        List<ExtendedDataEntity> validateSuccessData = BillValidateOutputInfoService.getValidateSuccessData(
                this.getDataEntities(),
                this.getFalseDataEntities());

        BillCommonService instance = BillCommonService.getInstance();

        // A bill gets warnings only if it is in this group, has no recorded error, and
        // needCheckWorkExp returns true for it under the current operation.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (!validateSuccessData.contains(dataEntity)) {
                continue;
            }

            boolean needCheckWorkExp = instance.needCheckWorkExp(
                    Lists.newArrayList(dataEntity.getDataEntity()),
                    this.getOperateKey());
            if (!needCheckWorkExp) {
                continue;
            }

            long billId = dataEntity.getDataEntity().getLong("id");
            List<AdCheckVo> notPassCheckList = notPassCheckMap.get(billId);
            if (CollectionUtils.isEmpty(notPassCheckList)) {
                continue;
            }

            // Each warning result adds its own message, so a bill with two such rows gets two
            // warnings.
            for (AdCheckVo adCheckVo : notPassCheckList) {
                this.addWarningMessage(dataEntity, adCheckVo.getWarnMsg());
            }
        }
    }
}
