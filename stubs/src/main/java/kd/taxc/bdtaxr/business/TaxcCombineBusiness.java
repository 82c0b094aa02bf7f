// Tax-base module replacement: the tax orgs a user may use.
package kd.taxc.bdtaxr.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxcCombineBusiness {

    /** The orgs of the taxation system's tax main data that the user has permission on. */
    public static TaxResult<List<Long>> queryTaxcOrgIdByTaxationsysId(long userId, Long taxationsysId) {
        List<Long> permitted = PermDataServiceHelper.getUserHasPermOrgs(userId, null).getData();
        List<Long> orgIds = new ArrayList<>();
        QueryServiceHelper.query(TaxcMainDataServiceHelper.ENTITY, "taxorg.id as orgid", new QFilter[]{
                new QFilter("taxationsys", "=", taxationsysId), new QFilter("taxorg", "in", permitted)})
                .forEach(row -> orgIds.add(row.getLong("orgid")));
        return TaxResult.ok(orgIds);
    }
}
