// Tax-base module replacement: a tax org's default accounting org (the default row of
// tctb_org_take_relation).
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;

public class OrgRelationDataServiceHelper {

    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(TaxOrgTakeRelationServiceHelper.ENTITY, "accountorg",
                new QFilter[]{new QFilter("taxorg", "=", taxOrgId), new QFilter("isdefault", "=", true)});
        return TaxResult.ok(relation == null ? null : relation.getLong("accountorg.id"));
    }
}
