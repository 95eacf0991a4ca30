// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结果集的一行
 */
public class Row {
    private final DynamicObject data;

    Row(DynamicObject data) {
        this.data = data;
    }

    public Object get(String field) {
        return data.get(field);
    }

    public Long getLong(String field) {
        return data.getLong(field);
    }

    public String getString(String field) {
        return data.getString(field);
    }
}
