// Stand-in for the host platform: a query condition, "=" or "in", compared by String.valueOf.
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询条件
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * 数据行是否满足条件
     */
    public boolean match(DynamicObject row) {
        String actual = String.valueOf(row.get(property));
        if ("in".equals(cp)) {
            return ((Collection<?>) value).stream().anyMatch(v -> actual.equals(String.valueOf(v)));
        }
        // Other operators than in act as = here; the platform also supports > and like.
        return actual.equals(String.valueOf(value));
    }
}
