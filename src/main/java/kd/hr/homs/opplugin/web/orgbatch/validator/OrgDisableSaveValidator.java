/*
 * Gives the shared bill-organization save validator the operation key "disableorg".
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

public class OrgDisableSaveValidator extends AbsBillOrgSaveValidator{

    @Override
    protected String getOperationKey() {
        return "disableorg";
    }
}
