// Stand-in for the host platform: multilingual texts, here the given text itself.
package kd.bos.dataentity.resource;

/**
 * 多语言资源
 */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
