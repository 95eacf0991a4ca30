// Stand-in for the host platform: a data row of an entity, its fields kept in a map.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据包
 */
public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * @param keyValues 字段名与值交替排列
     */
    public DynamicObject(String entityName, Object... keyValues) {
        this.entityName = entityName;
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * 取字段值，x_id 取引用字段 x 所存的id
     */
    public Object get(String key) {
        if (!values.containsKey(key) && key.endsWith("_id")) {
            return values.get(key.substring(0, key.length() - 3));
        }
        return values.get(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    /**
     * Any key is stored here, since this stub has no entity type; the platform builds its objects
     * on a type that fixes their fields.
     */
    public void set(String key, Object value) {
        values.put(key, value);
    }
}
