/*
 * Checks that reverse archive stops with a single tip for entities that aren't reported
 * (bd_material, evp_voucher) and for evp_inv_spcl without an archive class, and that it goes on
 * without tips once an evp_sysconfig row sets archiveclass.
 */
package kd.fi.evp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReverseArchiveOpTest {
    static final String NOT_REPORTED = "只有需要上报的电子凭证类型才能进行此操作。";

    /**
     * A fresh view per call, so exactly one tip is expected from this call alone.
     */
    static void assertStops(String entityId, String tip) {
        FormView view = new FormView();
        assertFalse(new ReverseArchiveOp().invoke(entityId, view));
        assertEquals(Collections.singletonList(tip), view.getTips());
    }

    @Test
    void reverseArchiveGoesOnOnlyForReportedEntityWithArchiveClass() {
        // Clears the store so no config row from another test supplies archiveclass.
        QueryServiceHelper.STORE.clear();
        assertStops("bd_material", NOT_REPORTED);
        assertStops("evp_voucher", NOT_REPORTED);
        assertStops("evp_inv_spcl", "电子凭证反归档失败，请前往“电子凭证池>基础配置>参数配置”维护归档接口，或者前往“会计电子档案集成”反归档。");

        // The value "x" names no real class yet is expected to be enough for the operation to go
        // on.
        SaveServiceHelper.save(new DynamicObject[] {new DynamicObject("evp_sysconfig", "id", 1L, "archiveclass", "x")});
        FormView view = new FormView();
        assertTrue(new ReverseArchiveOp().invoke("evp_inv_spcl", view));
        assertTrue(view.getTips().isEmpty());
    }
}
