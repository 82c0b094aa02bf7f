// Tax-base module replacement: the declaration of a template, org and period (TemplateUtils).
package kd.taxc.bdtaxr.common.db.table.tctb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {

    /** The declaration's id and billstatus, or null; the last two arguments select nothing more here. */
    public static DynamicObject queryYbnsr(String orgId, String templateType, String skssqq, String skssqz, int version, String billStatus) {
        return QueryServiceHelper.queryOne(TemplateUtils.DECLARE_ENTITY, "id,billstatus", new QFilter[]{
                new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("type", "=", templateType),
                new QFilter("skssqq", "=", DateUtils.stringToDate2(skssqq)), new QFilter("skssqz", "=", DateUtils.stringToDate2(skssqz))});
    }
}
