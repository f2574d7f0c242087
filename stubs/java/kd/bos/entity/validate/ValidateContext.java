/*
 * Stand-in for the host's validate context: the findings of the validators that ran before.
 */
package kd.bos.entity.validate;

public class ValidateContext {

    private final ValidateResultCollection validateResults;

    public ValidateContext(ValidateResultCollection validateResults) {
        this.validateResults = validateResults;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
