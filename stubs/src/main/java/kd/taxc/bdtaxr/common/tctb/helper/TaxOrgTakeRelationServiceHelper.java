// Tax-base module replacement: the orgs that take over a tax org's retained credit (store entity
// tctb_orgtakerelation: taxorg, takeorg, startdate, enddate); the tax orgs that take over an
// accounting org on a date (the store entity of OrgRelationDataServiceHelper).
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

public class TaxOrgTakeRelationServiceHelper {

    /** By tax org id: the orgs whose relation is in force over the period. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date startDate, Date endDate) {
        Map<String, List<Long>> relations = new HashMap<>();
        QueryServiceHelper.query("tctb_orgtakerelation", "taxorg,takeorg", new QFilter[]{new QFilter("taxorg", "in", taxOrgIds),
                new QFilter("startdate", "<=", endDate), new QFilter("enddate", ">=", startDate)})
                .forEach(row -> relations.computeIfAbsent(row.getString("taxorg"), key -> new ArrayList<>()).add(row.getLong("takeorg")));
        return relations;
    }

    public static List<Long> getTaxOrgByAccountingOrg(long accountingOrgId, Date date) {
        return OrgRelationDataServiceHelper.relations(accountingOrgId, date).stream()
                .map(relation -> relation.getLong("taxorg.id")).collect(Collectors.toList());
    }
}
