// Tax-base module replacement: checks on tax main data.
package kd.taxc.bdtaxr.business.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxcMainBusiness {

    /** The orgs among the tax main data whose VAT category is a general taxpayer (ybnsr). */
    public static List<Long> queryTaxcMainByIsYbnsr(List<DynamicObject> taxcMains) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject taxcMain : taxcMains) {
            if (taxcMain.getDynamicObjectCollection("categoryentryentity").stream()
                    .anyMatch(c -> "zzs".equals(c.getString("taxtype")) && "ybnsr".equals(c.getString("taxpayertype")))) {
                orgIds.add(taxcMain.getLong("taxorg.id"));
            }
        }
        return orgIds;
    }
}
