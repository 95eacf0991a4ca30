// Stand-in for the host platform: string checks.
package kd.bos.dataentity.utils;

/**
 * 字符串工具
 */
public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
