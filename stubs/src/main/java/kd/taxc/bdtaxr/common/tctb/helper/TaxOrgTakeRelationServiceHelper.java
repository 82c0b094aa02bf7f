// Tax-base module replacement: the tax orgs that take over an accounting org on a date (the store
// entity of OrgRelationDataServiceHelper).
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

public class TaxOrgTakeRelationServiceHelper {

    public static List<Long> getTaxOrgByAccountingOrg(long accountingOrgId, Date date) {
        return OrgRelationDataServiceHelper.relations(accountingOrgId, date).stream()
                .map(relation -> relation.getLong("taxorg.id")).collect(Collectors.toList());
    }

    /** The orgs each tax org takes, by the tax org's id (the org relations, as the orgtakerelation helper reads them). */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date startDate, Date endDate) {
        return kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(taxOrgIds, startDate, endDate);
    }
}
