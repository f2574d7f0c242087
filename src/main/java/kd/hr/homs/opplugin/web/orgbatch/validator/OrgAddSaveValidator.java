/*
 * Gives the shared bill-organization save validator the operation key "save".
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

public class OrgAddSaveValidator extends AbsBillOrgSaveValidator{
    @Override
    protected String getOperationKey() {
        return "save";
    }
}
