/*
 * Test plug-in whose transaction fails after the type's own storing, so the engine must roll back.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class FailingTestOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        throw new IllegalStateException("fails after storing");
    }
}
