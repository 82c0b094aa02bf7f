/*
 * Appends permission items to existing permissions as a step that runs after the upgrade SQL. A
 * fixed table of 37 five-element rows goes in one call to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, which also receives a StringBuilder for its
 * progress text. A not-ok PermResult is returned as a failed UpgradeResult that carries that text.
 * An exception is logged and rethrown as a KDBizException.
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

/**
 * 追加权限项-升级程序
 */
public class AppendPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {


    /**
     * Shared by all instances and used only for the start message and the exception log.
     */
    private static Log logger = LogFactory.getLog(AppendPermItemUpgradeService.class);

    /**
     * 再计算权限项
     */
    private static String PERMITEM_RECALC = "2+/GRX+Q1+5U";

    /**
     * Used only in the tdm_develop_land_info row; like the other constants here, it fills the
     * fourth element of rows in the table below.
     */
    private static String PERMITEM_TBJRMJ = "4BBD97MVOVO1";

    /**
     * 留存资料权限标识
     */
    private static String PERMITEM_WORK_FLOW = "0K6+MBJ9Z+KL";
    /**
     * This constant and the five below it, together with PERMITEM_WORK_FLOW, make up the seven
     * tcvat_jzjt_filing rows.
     */
    private static String PERMITEM_UPLOAD = "2NJ5SR4NUEJ=";
    private static String PERMITEM_PREVIEW = "2NJ5VA7D2ONF";
    private static String PERMITEM_RENAME = "2NJ5W8AA040D";
    private static String PERMITEM_DOWNLOAD = "2NJ5XVVCMBCL";
    private static String PERMITEM_DELETE_FILE = "2NJ5YJOIS+MJ";
    private static String PERMITEM_MODIFY_FILE = "2NJ5ZK67OB2T";

    /**
     * Shared by the sbx, prepay and tz rule-config rows, which get five items each. The ncp, ldts
     * and incomep rows leave it out and get four each.
     */
    private static String PERMITEM_TCTB_SPECIFIEDSHARING = "3BQD6N6C8P=I";

    /**
     * 规则配置清单{实体标识，权限项干系实体}
     */
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            // 再计算
            new Object[]{"tcvat_fdc_xsqr_tz", "47150e89000000ac", "tcvat_fdc_xsqr_tz", PERMITEM_RECALC, null},
            new Object[]{"tdm_develop_land_info", "47150e89000000ac", "tdm_develop_land_info", PERMITEM_TBJRMJ, null},
            new Object[]{"tcvat_fdc_djdjxx_tz", "47150e89000000ac", "tcvat_fdc_djdjxx_tz", PERMITEM_RECALC, null},
            // 留存资料权限
            new Object[]{"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_WORK_FLOW, null},
            new Object[]{"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_UPLOAD, null},
            new Object[]{"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_PREVIEW, null},
            new Object[]{"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_RENAME, null},
            new Object[]{"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_DOWNLOAD, null},
            new Object[]{"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_DELETE_FILE, null},
            new Object[]{"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_MODIFY_FILE, null},
            // 规则配置-指标配置
            new Object[]{"tcvat_sbx_rule_config", "47150e89000000ac", "tcvat_sbx_rule_config", "47160c2b000000ac", null},
            new Object[]{"tcvat_sbx_rule_config", "47150e89000000ac", "tcvat_sbx_rule_config", "4730fc5d000000ac", null},
            // 规则配置-动态指标占比配置   增加指定共享表权限项
            new Object[]{"tcvat_sbx_rule_config", "47150e89000000ac", "tcvat_sbx_rule_config", PERMITEM_TCTB_SPECIFIEDSHARING, null},
            // 规则配置-动态指标持续性配置
            new Object[]{"tcvat_sbx_rule_config", "47150e89000000ac", "tcvat_sbx_rule_config", "47156aff000000ac", null},
            // 规则配置-内外联动配置
            new Object[]{"tcvat_sbx_rule_config", "47150e89000000ac", "tcvat_sbx_rule_config", "4715a0df000000ac", null},


            // 预缴规则配置-指标配置
            new Object[]{"tcvat_prepay_rule_config", "47150e89000000ac", "tcvat_prepay_rule_config", "47160c2b000000ac", null},
            new Object[]{"tcvat_prepay_rule_config", "47150e89000000ac", "tcvat_prepay_rule_config", "4730fc5d000000ac", null},
            // 规则配置-动态指标占比配置   增加指定共享表权限项
            new Object[]{"tcvat_prepay_rule_config", "47150e89000000ac", "tcvat_prepay_rule_config", PERMITEM_TCTB_SPECIFIEDSHARING, null},
            // 预缴规则配置-动态指标持续性配置
            new Object[]{"tcvat_prepay_rule_config", "47150e89000000ac", "tcvat_prepay_rule_config", "47156aff000000ac", null},
            // 预缴规则配置-内外联动配置
            new Object[]{"tcvat_prepay_rule_config", "47150e89000000ac", "tcvat_prepay_rule_config", "4715a0df000000ac", null},

            // 土增集团规则配置-指标配置
            new Object[]{"tcvat_tz_rule_config", "47150e89000000ac", "tcvat_tz_rule_config", "47160c2b000000ac", null},
            new Object[]{"tcvat_tz_rule_config", "47150e89000000ac", "tcvat_tz_rule_config", "4730fc5d000000ac", null},
            // 规则配置-动态指标占比配置   增加指定共享表权限项
            new Object[]{"tcvat_tz_rule_config", "47150e89000000ac", "tcvat_tz_rule_config", PERMITEM_TCTB_SPECIFIEDSHARING, null},
            // 土增集团规则配置-动态指标持续性配置
            new Object[]{"tcvat_tz_rule_config", "47150e89000000ac", "tcvat_tz_rule_config", "47156aff000000ac", null},
            // 土增集团规则配置-内外联动配置
            new Object[]{"tcvat_tz_rule_config", "47150e89000000ac", "tcvat_tz_rule_config", "4715a0df000000ac", null},


            // 农产品配置增加新权限
            new Object[]{"tcvat_ncp_rule_config", "47150e89000000ac", "tcvat_ncp_rule_config", "47160c2b000000ac", null},
            new Object[]{"tcvat_ncp_rule_config", "47150e89000000ac", "tcvat_ncp_rule_config", "4730fc5d000000ac", null},
            new Object[]{"tcvat_ncp_rule_config", "47150e89000000ac", "tcvat_ncp_rule_config", "47156aff000000ac", null},
            new Object[]{"tcvat_ncp_rule_config", "47150e89000000ac", "tcvat_ncp_rule_config", "4715a0df000000ac", null},

            // 劳动成本配置增加新权限
            new Object[]{"tcvat_ldts_rule_config", "47150e89000000ac", "tcvat_ldts_rule_config", "47160c2b000000ac", null},
            new Object[]{"tcvat_ldts_rule_config", "47150e89000000ac", "tcvat_ldts_rule_config", "4730fc5d000000ac", null},
            new Object[]{"tcvat_ldts_rule_config", "47150e89000000ac", "tcvat_ldts_rule_config", "47156aff000000ac", null},
            new Object[]{"tcvat_ldts_rule_config", "47150e89000000ac", "tcvat_ldts_rule_config", "4715a0df000000ac", null},


            // 收入性质规则配置增加新权限
            new Object[]{"tcvat_incomep_rule_config", "47150e89000000ac", "tcvat_incomep_rule_config", "47160c2b000000ac", null},
            new Object[]{"tcvat_incomep_rule_config", "47150e89000000ac", "tcvat_incomep_rule_config", "4730fc5d000000ac", null},
            new Object[]{"tcvat_incomep_rule_config", "47150e89000000ac", "tcvat_incomep_rule_config", "47156aff000000ac", null},
            new Object[]{"tcvat_incomep_rule_config", "47150e89000000ac", "tcvat_incomep_rule_config", "4715a0df000000ac", null}
    );

    /**
     * Runs after the upgrade SQL. None of the version, iteration, dbKey or sqlFileName arguments
     * is read, so every call applies the same table.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result starts at warning level and keeps it for both the ok and the not-ok outcome.
        result.setEl("warning");
        try {
            // The log text is set here and set again once the helper returns, so on a normal
            // return the completion message is the one passed last.
            result.setLog(ResManager.loadKDString("追加“业务角色”的“分配”权限项-升级程序升级开始。", "AppendRulePermItemUpgradeService_0", "taxc-tcvat"));
            logger.info(ResManager.loadKDString("权限治理增值税权限升级。", "AppendRulePermItemUpgradeService_3", "taxc-tcvat"));
            StringBuilder processInfo = new StringBuilder();
            // Each row holds the entity id, the fixed value 47150e89000000ac, the same entity id
            // again, one permission item id and null. All 37 rows go in this one call, and
            // processInfo collects the helper's text.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            // Success follows only PermResult.isOk(); on the ok path processInfo is not copied
            // into the result.
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                // A not-ok outcome comes back through the returned result, not an exception, with
                // the helper's collected text as the error info.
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
            // The message joins the localized failure text with printMyStatckTrace(e) from the
            // parent class, so the stack trace travels inside the exception message.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
