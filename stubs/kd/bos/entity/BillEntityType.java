// Stand-in for the host platform: the type of the entity an operation runs on.
package kd.bos.entity;

/**
 * 单据实体类型
 */
public class BillEntityType {
    private final String name;

    public BillEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
