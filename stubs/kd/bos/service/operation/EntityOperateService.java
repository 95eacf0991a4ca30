// Stand-in for the host platform: the base of operation services, run through OperationFlow.
package kd.bos.service.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 操作服务基类
 */
public abstract class EntityOperateService {
    protected BillEntityType billEntityType;
    protected OperationResult operationResult;

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    protected abstract void executeOperate(DynamicObject[] dataEntities);

    /**
     * 宿主入口：对所选单据执行操作
     */
    public OperationResult invoke(String entityName, Object... ids) {
        // Here the type carries only the entity name, while the platform's entity type also holds
        // field metadata.
        billEntityType = new BillEntityType(entityName);
        operationResult = new OperationResult();
        return OperationFlow.run(entityName, ids, operationResult, this::preparePropertys,
                this::addDefaultValidator, this::executeOperate);
    }
}
