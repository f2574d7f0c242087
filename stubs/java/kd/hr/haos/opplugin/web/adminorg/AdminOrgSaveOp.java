/*
 * Stand-in for the admin-organisation service's save of organisations (a history model): a new
 * organisation, a row without boid, is stored as its own current row (boid = id).
 */
package kd.hr.haos.opplugin.web.adminorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class AdminOrgSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject row : e.getDataEntities()) {
            if (row.getLong("boid") == 0L) {
                row.set("boid", row.getLong("id"));
                row.set("iscurrentversion", "1");
            }
        }
    }
}
