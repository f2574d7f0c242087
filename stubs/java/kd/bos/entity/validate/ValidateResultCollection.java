/*
 * Stand-in for the host's findings of an operation's validators: one ValidateResult for each
 * validator that found something, in the order they ran.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    public void addValidateError(ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            errors.add(result);
        }
    }
}
