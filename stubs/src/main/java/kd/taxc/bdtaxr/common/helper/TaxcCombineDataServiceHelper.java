// Tax-base module replacement: the taxpayer orgs a user may use, each row with its org.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.TaxcCombineBusiness;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxcCombineDataServiceHelper {

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByIsTaxpayerWithPerm(long userId, Long taxationsysId) {
        List<Long> orgIds = TaxcCombineBusiness.queryTaxcOrgIdByTaxationsysId(userId, taxationsysId).getData();
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject taxcMain : BusinessDataServiceHelper.load(TaxcMainDataServiceHelper.ENTITY, "id",
                new QFilter[]{new QFilter("taxorg", "in", orgIds)})) {
            DynamicObject row = new DynamicObject();
            row.set("org", taxcMain.getDynamicObject("taxorg"));
            rows.add(row);
        }
        return TaxResult.ok(rows);
    }
}
