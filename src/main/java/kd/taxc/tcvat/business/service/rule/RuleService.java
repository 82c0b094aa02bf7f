/*
 * Resolves an organization's VAT taxpayer type from its tax-main data, returning null instead of
 * throwing when the lookup fails or finds nothing.
 */
package kd.taxc.tcvat.business.service.rule;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * 规则服务
 */
public class RuleService {

    /**
     * 根据组织获取增值税纳税人类型
     *
     * @param orgId 组织id
     * @return ybnsr/xgmnsr，组织无增值税税务主体数据时为null
     */
    public String getTaxPayerTypeBYOrgId(long orgId) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
        // A failed query and an empty result both yield null. Only the first record and its first
        // category entry are consulted.
        if (!result.isSuccess() || result.getData().isEmpty()) {
            return null;
        }
        DynamicObjectCollection categories = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
        return categories.isEmpty() ? null : categories.get(0).getString("taxpayertype");
    }
}
