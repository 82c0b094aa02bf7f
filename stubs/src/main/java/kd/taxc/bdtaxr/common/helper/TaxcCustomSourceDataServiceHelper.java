// Tax-base module replacement: custom data sources (store entity tctb_custom_datasource, see
// CustomSource) and the business data they select.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSource;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;

public class TaxcCustomSourceDataServiceHelper {

    private static final String[] STATES = {"orgstate", "datastate", "yearstate", "accessmapstate"};

    public static CustomSource queryCustomSource(long tableId) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(tableId, "tctb_custom_datasource");
        CustomSource customSource = new CustomSource(source.getString("name"), source.getString("subname"));
        for (DynamicObject field : source.getDynamicObjectCollection("entryentity")) {
            for (String state : STATES) {
                if (field.getBoolean(state)) {
                    String sub = field.getString("fieldsubname");
                    customSource.addField(state, new CustomSource.EntityField(field.getString("fieldname"), sub == null ? source.getString("name") : sub));
                }
            }
        }
        return customSource;
    }

    /**
     * The selected fields of the source's rows of the org (or of an org it takes) whose date lies
     * in start..end that pass the filters.
     */
    public static DataSet queryBizDataRetDoc(Long orgId, String startDate, String endDate, Long tableId, String selectFields, List<QFilter> filters,
                                             String accessLogic) {
        CustomSource source = queryCustomSource(tableId);
        List<QFilter> all = new ArrayList<>(filters);
        List<Long> orgIds = TaxOrgTakeRelationServiceHelper.getOrgListByRelation(TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(
                Collections.singletonList(orgId), null, null), Collections.singletonList(orgId), source.getEntityname(), null, null);
        all.add(new QFilter(path(source, source.getOrgstate()), "in", orgIds));
        CustomSource.EntityField date = source.getDatastate() != null ? source.getDatastate() : source.getYearstate();
        all.add(new QFilter(path(source, date), ">=", DateUtils.stringToDate(startDate)));
        all.add(new QFilter(path(source, date), "<=", DateUtils.stringToDate(endDate)));
        return new DataSet(QueryServiceHelper.query(source.getEntityname(), selectFields, all.toArray(new QFilter[0])));
    }

    private static String path(CustomSource source, CustomSource.EntityField field) {
        return field.getFieldsubname().equals(source.getEntityname()) ? field.getFieldname() : field.getFieldsubname() + "." + field.getFieldname();
    }
}
