// Stand-in for the host platform: arguments of onPreparePropertys.
package kd.bos.entity.plugin;

import java.util.List;

/**
 * 准备字段事件参数
 */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
