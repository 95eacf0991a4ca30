// Stand-in for the host platform: arguments of onAddValidators.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 添加校验器事件参数
 */
public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
