// Stand-in for the host platform: the base of validators; messages go into the operation result.
package kd.bos.entity.validate;

import java.util.ArrayList;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 校验器基类
 */
public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private OperationResult result;

    public abstract void validate();

    /**
     * 宿主入口：校验数据包，消息记入操作结果
     */
    public void validate(ExtendedDataEntity[] dataEntities, OperationResult result) {
        this.dataEntities = dataEntities;
        this.result = result;
        validate();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /**
     * The level is ignored here, so every message blocks its row; the platform keeps the level.
     */
    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        result.getValidateMessages().computeIfAbsent(dataEntity.getBillPkId(), k -> new ArrayList<>()).add(message);
    }
}
