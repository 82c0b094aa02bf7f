/*
 * Before a prepay project row is imported, fills its tax organization from the accounting
 * organization number when none is given.
 */
package kd.taxc.tcvat.business.service.prepay.project;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

/**
 * 预缴项目
 */
public class ProjectService {

    /**
     * 引入前：未填税务组织的行按核算组织（编码）带出其当前关联的第一个有许可的税务组织，与新建项目时一致
     */
    public static void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        Object org = sourceData.get("org");
        // Rows that already have a tax organization, or whose org value is not a map, are left
        // unchanged.
        if (sourceData.get("taxorg") != null || !(org instanceof Map)) {
            return;
        }
        // The accounting organization is found by the number inside the imported org map; if it is
        // unknown, nothing changes.
        DynamicObject accountingOrg = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", ((Map<?, ?>) org).get("number"))});
        if (accountingOrg == null) {
            return;
        }
        // Relations are taken as of the current moment, and only the first related tax
        // organization is considered.
        List<Long> taxOrgIds = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(accountingOrg.getLong("id"), new Date());
        // 许可：true 为未授权
        if (taxOrgIds.isEmpty() || LicenseCheckServiceHelper.check(taxOrgIds.get(0), null, "tcvat")) {
            return;
        }
        DynamicObject taxOrg = QueryServiceHelper.queryOne("bos_org", "number", new QFilter[]{new QFilter("id", "=", taxOrgIds.get(0))});
        if (taxOrg != null) {
            Map<String, Object> taxOrgNumber = new HashMap<>();
            taxOrgNumber.put("number", taxOrg.getString("number"));
            // The tax organization is set as a map holding only its number, the same shape as the
            // imported org value.
            sourceData.put("taxorg", taxOrgNumber);
        }
    }
}
