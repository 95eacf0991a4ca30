// Stand-in for the host platform: a business error.
package kd.bos.exception;

/**
 * 业务异常
 */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
