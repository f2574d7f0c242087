/*
 * Stand-in for the HR base platform's validator base of bills.
 */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class HRCoreBaseBillValidator extends AbstractValidator {
}
