/*
 * Builds a new SimpleDateFormat on every call, since one instance must not be shared across
 * threads; an invalid pattern throws IllegalArgumentException.
 */
package kd.fi.evp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化工具
 *
 */
public class DateFomatUtils {
    /**
     * 按格式输出日期，日期为空返回null
     */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
