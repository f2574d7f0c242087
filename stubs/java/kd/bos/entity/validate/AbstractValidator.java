/*
 * Stand-in for the host's validator base: the engine hands it the rows, option, operate key and
 * context, calls initialize and validate, and takes the messages it adds (prefixed with the
 * row's bill number unless switched off).
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected ValidateContext validateContext;
    private OperateOption option;
    private String operateKey;
    private boolean addBillNoForContent = true;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void initialize() {
    }

    /** Called by the engine before initialize. */
    public void prepare(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey,
                        ValidateContext validateContext) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.validateContext = validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        String billNo = dataEntity.getBillNo();
        String text = addBillNoForContent && billNo != null && !billNo.isEmpty() ? billNo + ": " + message : message;
        synchronized (validateResult) {
            validateResult.addErrorInfo(new OperateErrorInfo(text, level, dataEntity.getDataEntity().getPkValue()));
        }
    }
}
