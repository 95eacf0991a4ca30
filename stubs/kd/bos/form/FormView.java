// Stand-in for the host platform: a form view that keeps the tips shown on it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单视图
 */
public class FormView {
    private final List<String> tips = new ArrayList<>();

    public void showTipNotification(String tip) {
        tips.add(tip);
    }

    public List<String> getTips() {
        return tips;
    }
}
