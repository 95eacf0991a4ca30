// Stand-in for the host platform: saves rows into the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保存服务
 */
public class SaveServiceHelper {
    /**
     * 按id把字段并入已存的行，没有则新增
     */
    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            List<DynamicObject> rows = QueryServiceHelper.STORE.computeIfAbsent(obj.getEntityName(),
                    k -> new ArrayList<>());
            // Rows are matched by id only, and no id is generated for a new row, while the
            // platform assigns ids when saving.
            QFilter sameId = new QFilter("id", "=", obj.get("id"));
            DynamicObject stored = rows.stream().filter(sameId::match).findFirst().orElse(null);
            if (stored == null) {
                stored = new DynamicObject(obj.getEntityName());
                rows.add(stored);
            }
            stored.getValues().putAll(obj.getValues());
        }
    }
}
