// Stand-in for the host platform: the operation flow, written once for services and plug-ins.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 操作执行流程：准备字段、加载数据、校验、执行
 */
public class OperationFlow {
    public static OperationResult run(String entityName, Object[] ids, OperationResult result,
            Consumer<List<String>> prepare, Consumer<List<AbstractValidator>> addValidators,
            Consumer<DynamicObject[]> execute) {
        List<String> keys = new ArrayList<>();
        keys.add("id");
        prepare.accept(keys);
        List<DynamicObject> rows = QueryServiceHelper.query(entityName, String.join(",", new LinkedHashSet<>(keys)),
                new QFilter("id", "in", Arrays.asList(ids)).toArray());
        ExtendedDataEntity[] entities = rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<AbstractValidator> validators = new ArrayList<>();
        addValidators.accept(validators);
        try {
            for (AbstractValidator validator : validators) {
                validator.validate(entities, result);
            }
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        DynamicObject[] valid = Arrays.stream(entities)
                .filter(e -> !result.getValidateMessages().containsKey(e.getBillPkId()))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (!result.getValidateMessages().isEmpty()) {
            result.setSuccess(false);
        }
        if (valid.length > 0) {
            // No transaction surrounds execute here, while the platform runs the operation inside
            // a database transaction.
            execute.accept(valid);
        }
        return result;
    }
}
