// Tax-base module replacement: the orgs that take over a tax org's retained credit (store entity
// tctb_orgtakerelation: taxorg, takeorg, startdate, enddate).
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {

    /** By tax org id: the orgs whose relation is in force over the period. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date startDate, Date endDate) {
        Map<String, List<Long>> relations = new HashMap<>();
        QueryServiceHelper.query("tctb_orgtakerelation", "taxorg,takeorg", new QFilter[]{new QFilter("taxorg", "in", taxOrgIds),
                new QFilter("startdate", "<=", endDate), new QFilter("enddate", ">=", startDate)})
                .forEach(row -> relations.computeIfAbsent(row.getString("taxorg"), key -> new ArrayList<>()).add(row.getLong("takeorg")));
        return relations;
    }
}
