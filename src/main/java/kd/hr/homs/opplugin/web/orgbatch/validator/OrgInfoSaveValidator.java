/*
 * Gives the shared bill-organization save validator the operation key "confirmchange".
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

public class OrgInfoSaveValidator extends AbsBillOrgSaveValidator{

    @Override
    protected String getOperationKey() {
        return "confirmchange";
    }
}
