// Stand-in for the host platform: the level of a validation message.
package kd.bos.entity.validate;

/**
 * 校验消息级别
 */
public enum ErrorLevel {
    Error
}
