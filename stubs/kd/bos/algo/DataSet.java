// Stand-in for the host platform: a query result held in memory.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询结果集
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    @Override
    public void close() {
    }
}
