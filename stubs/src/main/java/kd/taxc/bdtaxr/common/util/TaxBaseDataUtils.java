// Tax-base module replacement: an org's tax category of a tax type from its tax main data.
package kd.taxc.bdtaxr.common.util;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxBaseDataUtils {

    /** The category row of the tax type (its parent is the tax main data), or null. */
    public static DynamicObject queryCategoryByTaxtype(Long orgId, String taxType) {
        List<DynamicObject> mains = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(Collections.singletonList(orgId)).getData();
        for (DynamicObject main : mains) {
            for (DynamicObject category : main.getDynamicObjectCollection("categoryentryentity")) {
                if (taxType.equals(category.getString("taxtype"))) {
                    return category;
                }
            }
        }
        return null;
    }
}
