/*
 * Runs the inherited bill-organisation save checks under the operation key confirmchange.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

/**
 * 上级组织调整保存校验，校验逻辑见AbsBillOrgSaveValidator
 */
public class OrgParentSaveValidator extends AbsBillOrgSaveValidator {
    @Override
    protected String getOperationKey() {
        return "confirmchange";
    }
}
