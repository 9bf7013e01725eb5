/* Stand-in of the host platform's API: the base of an operation rule, whose events the host calls in order. */
package kd.bos.entity.operate.bizrule;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOpBizRuleAction {

    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;

    /** Called by the host before any event: the bill entity and the operation ({"key": ...}). */
    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    /** The stand-in keeps no operation result. */
    public Object getOperationResult() {
        return null;
    }
}
