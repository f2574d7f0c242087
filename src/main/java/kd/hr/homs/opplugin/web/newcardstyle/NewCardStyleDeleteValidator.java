/*
 * Checks card styles before they are deleted: the reference and preset checks of
 * OrgChartCardStyleDisableValidator, which names the operation from the operate key.
 */
package kd.hr.homs.opplugin.web.newcardstyle;

import kd.hr.homs.opplugin.web.orgchart.OrgChartCardStyleDisableValidator;

public class NewCardStyleDeleteValidator extends OrgChartCardStyleDisableValidator {
}
