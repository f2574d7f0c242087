/*
 * Stand-in for the host's validate context: the findings of the validators that ran before, and
 * the operation's option.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;

public class ValidateContext {

    private final ValidateResultCollection validateResults;
    private final OperateOption option;

    public ValidateContext(ValidateResultCollection validateResults, OperateOption option) {
        this.validateResults = validateResults;
        this.option = option;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }

    public OperateOption getOption() {
        return option;
    }
}
