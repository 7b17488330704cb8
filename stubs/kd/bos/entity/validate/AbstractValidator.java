// Stand-in for the host platform's validator base: its data, context and the messages per data entity.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private String operateKey;

    private String entityKey;

    private OperateOption option;

    private boolean addBillNoForContent = true;

    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    private final Map<ExtendedDataEntity, List<String>> warnings = new LinkedHashMap<>();

    public void initialize() {
    }

    public abstract void validate();

    /**
     * 由宿主在校验前设置校验上下文
     */
    public void setContext(ExtendedDataEntity[] dataEntities, String operateKey, String entityKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.entityKey = entityKey;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, key -> new ArrayList<>(2)).add(message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        warnings.computeIfAbsent(dataEntity, key -> new ArrayList<>(2)).add(message);
    }

    public void addPromptInfo(ExtendedDataEntity dataEntity, String message) {
        addWarningMessage(dataEntity, message);
    }

    /**
     * 已有错误信息的数据
     */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return new ArrayList<>(errors.keySet());
    }

    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }

    public Map<ExtendedDataEntity, List<String>> getWarnings() {
        return warnings;
    }
}
