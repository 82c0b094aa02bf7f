// Tax-base module replacement: tax orgs (bastax_taxorg) looked up by taxpayer name.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {

    /** The tax org (id, taxpayer, org.id) of the taxpayer name; not a success when there is none. */
    public static TaxResult<DynamicObject> queryTaxcOrgByTaxpayer(String taxpayer) {
        DynamicObject taxcOrg = QueryServiceHelper.queryOne("bastax_taxorg", "id,taxpayer,org.id", new QFilter[]{new QFilter("taxpayer", "=", taxpayer)});
        return taxcOrg == null ? new TaxResult<>(false, null, "no tax org of taxpayer " + taxpayer) : TaxResult.ok(taxcOrg);
    }
}
