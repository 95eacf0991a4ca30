// Stand-in for the host platform: queries on an in-memory store of rows per entity.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 查询服务
 */
public class QueryServiceHelper {
    /**
     * 内存库：实体名到数据行
     */
    public static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    /**
     * 查询满足全部条件的行，返回只含所选字段的副本
     */
    public static List<DynamicObject> query(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : STORE.getOrDefault(entityName, Collections.emptyList())) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.match(row))) {
                DynamicObject copy = new DynamicObject(entityName);
                for (String field : selectFields.split(",")) {
                    copy.set(field.trim(), row.get(field.trim()));
                }
                result.add(copy);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * algoKey and orderBy are ignored, so rows come back in store order, while the platform sorts
     * them by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return new DataSet(query(entityName, selectFields, filters));
    }
}
