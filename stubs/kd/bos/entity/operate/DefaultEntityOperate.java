// Stand-in for the host platform: the base of form operations, with the entity id and the view.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;

/**
 * 界面操作基类
 */
public class DefaultEntityOperate {
    private String entityId;
    private FormView view;

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    public String getEntityId() {
        return entityId;
    }

    public FormView getView() {
        return view;
    }

    /**
     * 宿主入口：返回操作是否继续
     */
    public boolean invoke(String entityId, FormView view) {
        this.entityId = entityId;
        this.view = view;
        return beforeInvokeOperation(new OperationResult());
    }
}
