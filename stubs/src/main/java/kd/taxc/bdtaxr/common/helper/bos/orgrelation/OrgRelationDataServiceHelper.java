// Tax-base module replacement: the tax orgs of an accounting org, read from the store entity
// tctb_orgrelation (accountingorg, taxorg, isdefault, optional startdate and enddate).
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class OrgRelationDataServiceHelper {

    public static final String ENTITY = "tctb_orgrelation";

    /** The relations of the accounting org in force on the date (every one when the date is null). */
    public static List<DynamicObject> relations(long accountingOrgId, Date date) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject relation : BusinessDataServiceHelper.load(ENTITY, "taxorg,isdefault,startdate,enddate",
                new QFilter[]{new QFilter("accountingorg", "=", accountingOrgId)})) {
            Date start = relation.getDate("startdate");
            Date end = relation.getDate("enddate");
            if (date == null || (start == null || !start.after(date)) && (end == null || !end.before(date))) {
                found.add(relation);
            }
        }
        return found;
    }

    /** The tax org's default accounting org. */
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(ENTITY, "accountingorg",
                new QFilter[]{new QFilter("taxorg", "=", taxOrgId), new QFilter("isdefault", "=", true)});
        return TaxResult.ok(relation == null ? null : relation.getLong("accountingorg.id"));
    }

    public static TaxResult<List<Map<String, Object>>> getTaxOrgByAccountingOrgId(long accountingOrgId) {
        List<Map<String, Object>> orgs = new ArrayList<>();
        for (DynamicObject relation : relations(accountingOrgId, new Date())) {
            Map<String, Object> org = new HashMap<>();
            org.put("orgId", relation.getLong("taxorg.id"));
            org.put("isDefault", relation.getBoolean("isdefault"));
            orgs.add(org);
        }
        return TaxResult.ok(orgs);
    }
}
