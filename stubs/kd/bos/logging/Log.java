// Stand-in for the host platform: a logger writing to standard error.
package kd.bos.logging;

import java.util.Arrays;

/**
 * 日志
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message, Object... args) {
        System.err.println("ERROR " + name + ": " + message + " " + Arrays.toString(args));
    }

    public void warn(String message, Object... args) {
        System.err.println("WARN " + name + ": " + message + " " + Arrays.toString(args));
    }
}
