/*
 * Uses the key as the selected field of evp_sysconfig and passes no filter, so the value comes
 * from whichever row queryOne returns.
 */
package kd.fi.evp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电子凭证参数配置
 *
 */
public class SysConfigUtil {
    /**
     * 读取参数值，无配置返回null
     */
    public static String getString(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("evp_sysconfig", key, null);
        return config == null ? null : config.getString(key);
    }
}
