// Stand-in for the host platform: a data row as validators see it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 校验用数据包
 */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.get("id");
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }
}
