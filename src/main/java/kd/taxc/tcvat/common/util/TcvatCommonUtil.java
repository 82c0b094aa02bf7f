package kd.taxc.tcvat.common.util;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.business.TaxcCombineBusiness;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvat.common.dto.base.ResponseDto;

/**
 * 增值税通用工具：一般纳税人判断、默认组织与单据编号
 */
public class TcvatCommonUtil {

    private static final TcvatCommonUtil INSTANCE = new TcvatCommonUtil();

    public static TcvatCommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Succeeds when the organization's VAT category is a general taxpayer (ybnsr).
     */
    public static ResponseDto<String> isYbnsr(String orgId) {
        List<DynamicObject> taxcMains = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.valueOf(orgId))).getData();
        boolean ybnsr = !TaxcMainBusiness.queryTaxcMainByIsYbnsr(taxcMains).isEmpty();
        return new ResponseDto<>(ybnsr, orgId, ybnsr ? null : "xgmnsr");
    }

    /**
     * The organization itself when the user may use it as a tax organization, else the first one
     * the user may use, or null when there is none.
     */
    public Long getDefaultOrg(Long orgId) {
        List<Long> orgIds = TaxcCombineBusiness.queryTaxcOrgIdByTaxationsysId(RequestContext.get().getCurrUserId(), 1L).getData();
        if (orgIds.contains(orgId)) {
            return orgId;
        }
        return orgIds.isEmpty() ? null : orgIds.get(0);
    }

    /**
     * 按实体的编码规则取新单据编号
     */
    public static String getBillno(String entityName) {
        return CodeRuleServiceHelper.getNumber(entityName, BusinessDataServiceHelper.newDynamicObject(entityName), null);
    }
}
