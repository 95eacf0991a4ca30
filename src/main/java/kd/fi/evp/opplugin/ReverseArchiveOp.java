/*
 * Guards the reverse-archive operation: beforeInvokeOperation shows a tip and returns false, which
 * stops the operation, unless the entity id starts with evp_, is not evp_voucher, and the
 * archiveclass setting is non-blank.
 */
package kd.fi.evp.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.evp.common.util.SysConfigUtil;

/**
 * 电子凭证反归档操作
 *
 */
public class ReverseArchiveOp extends DefaultEntityOperate {
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // 如果不是需要上报的业务单据，则不能进行反归档操作
        if (!getEntityId().startsWith("evp_") || getEntityId().equals("evp_voucher")) {
            getView().showTipNotification(ResManager.loadKDString("只有需要上报的电子凭证类型才能进行此操作。",
                    "ReverseArchiveOp_1", "fi-evp-common"));
            return false;
        }
        // 如果没有归档参数设置不能进行操作
        String archiveclass = SysConfigUtil.getString("archiveclass");
        // This is checked after the entity test, so an entity that cannot be reported sees only
        // the first tip even when archiveclass is also blank.
        if (StringUtils.isBlank(archiveclass)) {
            getView().showTipNotification(ResManager.loadKDString(
                    "电子凭证反归档失败，请前往“电子凭证池>基础配置>参数配置”维护归档接口，"
                            + "或者前往“会计电子档案集成”反归档。",
                    "ReverseArchiveOp_3", "fi-evp-common"));
            return false;
        }
        return true;
    }
}
