/*
 * Stand-in for the HR base platform's operation plug-in base of base data.
 */
package kd.hr.hbp.opplugin.web.config;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class HRBaseDataOp extends AbstractOperationServicePlugIn {
}
