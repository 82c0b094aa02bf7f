// Tax-base module replacement: org pickers limited to taxpayer orgs; the summary groups (store entity
// tctb_org_group_latest: org, the summary org; taxtype; prelevyrate; orgrow entries orgid,
// levelname).
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgUtils {

    private static final String GROUP_ENTITY = "tctb_org_group_latest";

    public static String getOrgNameById(String orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getString("name");
    }

    /** Lists only the orgs whose tax main data is enabled and audited. */
    public static void listFilterByIsTaxpayerAndEnableAndAudit(BeforeFilterF7SelectEvent args) {
        List<Long> orgIds = new ArrayList<>();
        QueryServiceHelper.query(TaxcMainDataServiceHelper.ENTITY, "taxorg.id as orgid",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")})
                .forEach(row -> orgIds.add(row.getLong("orgid")));
        args.addCustomQFilter(new QFilter("id", "in", orgIds));
    }

    /** The member orgs (orgid, levelname) of the org's summary group of the tax type. */
    public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String taxType, String orgId, String skssqz) {
        return QueryServiceHelper.query(GROUP_ENTITY, "orgrow.orgid as orgid,orgrow.levelname as levelname",
                new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("taxtype", "=", taxType)});
    }

    /** The org's summary group (id, prelevyrate), or null. */
    public static DynamicObject getOrgDeclarePlan(Long orgId, Date startDate, Date endDate) {
        return QueryServiceHelper.queryOne(GROUP_ENTITY, "id,prelevyrate", new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
