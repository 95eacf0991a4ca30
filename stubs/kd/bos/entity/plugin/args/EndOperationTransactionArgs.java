// Stand-in for the host platform: arguments of endOperationTransaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 操作事务结束事件参数
 */
public class EndOperationTransactionArgs {
    private final DynamicObject[] dataEntities;

    public EndOperationTransactionArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
