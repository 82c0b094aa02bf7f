package kd.taxc.tcvat.common.util;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 增值税通用工具
 */
public class TcvatCommonUtil {

    /**
     * 按实体的编码规则取新单据编号
     */
    public static String getBillno(String entityName) {
        return CodeRuleServiceHelper.getNumber(entityName, BusinessDataServiceHelper.newDynamicObject(entityName), null);
    }
}
