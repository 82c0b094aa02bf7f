// Tax-base module replacement: the main record of a declaration draft, read from the store.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {

    /** The main record of the org, template type and period (yyyy-MM-dd) that passes the extra filter, or null. */
    public static DynamicObject queryMultiDeclareMain(String entity, long orgId, String templateType, String startDate, String endDate, QFilter extra) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("templatetype", "=", templateType));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate(endDate)));
        if (extra != null) {
            filters.add(extra);
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]));
        return found.length == 0 ? null : found[0];
    }
}
