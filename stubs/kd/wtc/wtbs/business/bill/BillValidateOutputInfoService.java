// Stand-in for the attendance base service's output of bill validation: hands entry errors to a validator's callbacks.
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.common.bill.validation.BillValidationResult;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

public class BillValidateOutputInfoService {

    private static final Log LOG = LogFactory.getLog(BillValidateOutputInfoService.class);

    private final AbstractValidator validator;

    private final BiConsumer<ExtendedDataEntity, String> promptCallback;

    private final BiConsumer<ExtendedDataEntity, String> errorCallback;

    private final BillTypeEnum billType;

    private final BillValidationResult result;

    public BillValidateOutputInfoService(AbstractValidator validator, BiConsumer<ExtendedDataEntity, String> promptCallback,
        BiConsumer<ExtendedDataEntity, String> errorCallback, BillTypeEnum billType, BillValidationResult result) {
        this.validator = validator;
        this.promptCallback = promptCallback;
        this.errorCallback = errorCallback;
        this.billType = billType;
        this.result = result;
    }

    /**
     * 每条分录错误交给错误回调（单据为校验器中同 id 的数据），附带的提示交给提示回调
     */
    public void addErrorMessage() {
        if (result == null) {
            return;
        }
        for (BillValidationResult.EntryError error : result.getEntryErrors()) {
            ExtendedDataEntity dataEntity = findDataEntity(error.getBillId());
            if (dataEntity == null) {
                LOG.warn("BillValidateOutputInfoService: {} {} is not in the validator's data", billType,
                    error.getBillId());
                continue;
            }
            errorCallback.accept(dataEntity, error.getErrorMsg());
            if (error.getPromptMsg() != null) {
                promptCallback.accept(dataEntity, error.getPromptMsg());
            }
        }
    }

    /**
     * 全部数据中不在失败列表里的数据（保持原顺序）
     */
    public static List<ExtendedDataEntity> getValidateSuccessData(ExtendedDataEntity[] all,
        List<ExtendedDataEntity> failed) {
        List<ExtendedDataEntity> success = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : all) {
            if (failed == null || !failed.contains(dataEntity)) {
                success.add(dataEntity);
            }
        }
        return success;
    }

    private ExtendedDataEntity findDataEntity(long billId) {
        for (ExtendedDataEntity dataEntity : validator.getDataEntities()) {
            if (dataEntity.getDataEntity().getLong("id") == billId) {
                return dataEntity;
            }
        }
        return null;
    }
}
