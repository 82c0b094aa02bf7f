/*
 * Adds two permission items, one on til_jxdk_ncpjsdk_bill and one on tcvat_draft_page. It uses the
 * same single PermissionServiceHelper.appendPermItemAuthUpgrade call and the same result mapping
 * as AppendPermItemUpgradeService, and reuses that class's resource keys for its log and error
 * texts.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DraftAndNcpPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(DraftAndNcpPermItemUpgradeService.class);

    /**
     * 规则配置清单{实体标识，权限项干系实体}
     */
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            // 一键计算权限
            new Object[]{"til_jxdk_ncpjsdk_bill", "47150e89000000ac", "til_jxdk_ncpjsdk_bill", "1G2FW/G3YIL8", null},
            // 定单增值税草拟申报表 新增权限点
            new Object[]{"tcvat_draft_page", "47150e89000000ac", "tcvat_draft_page", "4730fc9f000004ae", null}
    );
    /**
     * Ignores all four arguments. A not-ok PermResult returns a failed result carrying the
     * helper's processInfo text. Any exception is logged and rethrown as a KDBizException with the
     * stack trace appended.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Warning level is kept whether or not the append succeeds.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("追加“业务角色”的“分配”权限项-升级程序升级开始。", "AppendRulePermItemUpgradeService_0", "taxc-tcvat"));
            logger.info(ResManager.loadKDString("权限治理增值税权限升级。", "AppendRulePermItemUpgradeService_3", "taxc-tcvat"));
            StringBuilder processInfo = new StringBuilder();
            // Rows follow the five-element shape: entity id, fixed value, the entity id again,
            // permission item id, null.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(processInfo.toString());
            }
            result.setLog(ResManager.loadKDString("追加“规则配置”的“查看”权限项-升级程序升级执行完毕。", "AppendRulePermItemUpgradeService_1", "taxc-tcvat"));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加“规则配置”的“查看”权限项-升级程序升级执行异常。", "AppendRulePermItemUpgradeService_2", "taxc-tcvat");
            logger.error(errorInfo, e);
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
