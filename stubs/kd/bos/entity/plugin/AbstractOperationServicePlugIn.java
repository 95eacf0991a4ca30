// Stand-in for the host platform: the base of operation plug-ins, run through OperationFlow.
package kd.bos.entity.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.service.operation.OperationFlow;

/**
 * 操作插件基类
 */
public abstract class AbstractOperationServicePlugIn {
    protected BillEntityType billEntityType;
    protected OperationResult operationResult;

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    /**
     * 宿主入口：对所选单据执行操作
     */
    public OperationResult invoke(String entityName, Object... ids) {
        billEntityType = new BillEntityType(entityName);
        operationResult = new OperationResult();
        // Only these three plug-in events are raised here, while the platform also raises others,
        // such as afterExecuteOperationTransaction.
        return OperationFlow.run(entityName, ids, operationResult,
                keys -> onPreparePropertys(new PreparePropertysEventArgs(keys)),
                validators -> onAddValidators(new AddValidatorsEventArgs(validators)),
                rows -> endOperationTransaction(new EndOperationTransactionArgs(rows)));
    }
}
