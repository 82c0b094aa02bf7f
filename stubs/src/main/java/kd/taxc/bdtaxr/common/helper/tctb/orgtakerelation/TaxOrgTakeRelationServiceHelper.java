// Tax-base module replacement: the accounting orgs whose data a tax org takes (the org relations
// of OrgRelationDataServiceHelper).
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

public class TaxOrgTakeRelationServiceHelper {

    /** The orgs each tax org takes, by the tax org's id. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date startDate, Date endDate) {
        Map<String, List<Long>> relations = new HashMap<>();
        for (DynamicObject relation : BusinessDataServiceHelper.load(OrgRelationDataServiceHelper.ENTITY, "taxorg,accountingorg",
                new QFilter[]{new QFilter("taxorg", "in", taxOrgIds)})) {
            relations.computeIfAbsent(relation.getString("taxorg.id"), key -> new ArrayList<>()).add(relation.getLong("accountingorg.id"));
        }
        return relations;
    }

    /** The orgs and the orgs they take. */
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> relations, List<Long> orgIds, String entityName, String entityKey, String orgField) {
        List<Long> all = new ArrayList<>(orgIds);
        orgIds.forEach(org -> relations.getOrDefault(String.valueOf(org), new ArrayList<>()).stream().filter(id -> !all.contains(id)).forEach(all::add));
        return all;
    }
}
