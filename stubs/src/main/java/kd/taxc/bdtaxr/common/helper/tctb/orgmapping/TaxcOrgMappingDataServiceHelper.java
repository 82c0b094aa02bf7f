// Tax-base module replacement: org mapping (business dimensions). Plans: store entity
// tctb_org_mapping_plan (mapobject = the mapped entity); mappings: tctb_org_mapping (org, group =
// the plan, entryentity rows: businessid, businessname, isdefault); data source mappings:
// tctb_datasource_mapping (table, org, field, entryentity rows: value).
package kd.taxc.bdtaxr.common.helper.tctb.orgmapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgMappingDataServiceHelper {

    public static TaxResult<List<DynamicObject>> getOrgMappingPlanByIds(List<Long> ids) {
        return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load("tctb_org_mapping_plan", "mapobject", new QFilter[]{new QFilter("id", "in", ids)})));
    }

    public static TaxResult<DynamicObjectCollection> getOrgMappingByOrgIdAndCategoryIdAndGroup(Long orgId, Long categoryId, Long groupId, Date startDate, Date endDate) {
        return TaxResult.ok(QueryServiceHelper.query("tctb_org_mapping", "group.mapobject.id,entryentity.isdefault,entryentity.businessid,entryentity.businessname",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("group", "=", groupId)}));
    }

    /** The mapped field and values of each data source mapped for the org: {"field", "value"}. */
    public static TaxResult<Map<Long, Map<String, Object>>> getDataSourceMappingList(List<Long> tableIds, Long orgId, Date startDate, Date endDate, Long categoryId) {
        Map<Long, Map<String, Object>> mappings = new HashMap<>();
        for (DynamicObject mapping : BusinessDataServiceHelper.load("tctb_datasource_mapping", "table,field,entryentity",
                new QFilter[]{new QFilter("table", "in", tableIds), new QFilter("org", "=", orgId)})) {
            List<Object> values = new ArrayList<>();
            mapping.getDynamicObjectCollection("entryentity").forEach(row -> values.add(row.get("value")));
            Map<String, Object> filter = new HashMap<>();
            filter.put("field", mapping.getString("field"));
            filter.put("value", values);
            mappings.put(mapping.getLong("table.id"), filter);
        }
        return TaxResult.ok(mappings);
    }
}
