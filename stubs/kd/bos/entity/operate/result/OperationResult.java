// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 操作结果
 */
public class OperationResult {
    private boolean success = true;
    private String message;
    private final Map<String, String> customData = new HashMap<>();
    private final Map<Object, List<String>> validateMessages = new LinkedHashMap<>();

    public Map<String, String> getCustomData() {
        return customData;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 校验消息，按单据id
     */
    public Map<Object, List<String>> getValidateMessages() {
        return validateMessages;
    }
}
