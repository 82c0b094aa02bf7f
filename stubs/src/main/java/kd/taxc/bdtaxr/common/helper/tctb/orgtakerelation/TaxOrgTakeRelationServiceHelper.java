// Tax-base module replacement: the orgs whose data a tax org takes (store entity
// tctb_org_take_relation: taxorg, accountorg, isdefault).
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxOrgTakeRelationServiceHelper {

    public static final String ENTITY = "tctb_org_take_relation";

    /** The orgs each tax org takes, by the tax org's id. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date startDate, Date endDate) {
        Map<String, List<Long>> relations = new HashMap<>();
        for (DynamicObject relation : BusinessDataServiceHelper.load(ENTITY, "taxorg,accountorg", new QFilter[]{new QFilter("taxorg", "in", taxOrgIds)})) {
            relations.computeIfAbsent(relation.getString("taxorg.id"), key -> new ArrayList<>()).add(relation.getLong("accountorg.id"));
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
