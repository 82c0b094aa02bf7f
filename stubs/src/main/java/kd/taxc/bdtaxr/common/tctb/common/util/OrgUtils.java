// Tax-base module replacement: org pickers limited to taxpayer orgs.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgUtils {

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
}
