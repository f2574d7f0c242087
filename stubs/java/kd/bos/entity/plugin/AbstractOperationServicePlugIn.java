/*
 * Stand-in for the host's operation plug-in base: the engine hands it the option, operate key and
 * result, then calls the events in order.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    protected OperateOption operateOption;
    private String operationKey;
    private OperationResult operationResult;

    /** Called by the engine before the first event. */
    public void prepare(OperateOption option, String operationKey, OperationResult result) {
        this.operateOption = option;
        this.operationKey = operationKey;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    protected String getOperationKey() {
        return operationKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
