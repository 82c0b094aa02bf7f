// Tax-base module replacement: general-taxpayer returns (store entity tcvat_nsrxx: org, type,
// skssqq, skssqz).
package kd.taxc.bdtaxr.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrServiceHelper {

    /**
     * The id of the org's return for the period of the same length just before start..end
     * (monthOffset = start month minus end month); null when there is none.
     */
    public static String queryYbnsrPre(String orgId, String type, String startDate, String endDate, int monthOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.stringToDate(startDate));
        calendar.add(Calendar.MONTH, monthOffset - 1);
        Date preStart = calendar.getTime();
        calendar.setTime(DateUtils.stringToDate(startDate));
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date preEnd = calendar.getTime();
        DynamicObject pre = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("type", "=", type), new QFilter("skssqq", "=", preStart), new QFilter("skssqz", "=", preEnd)});
        return pre == null ? null : pre.getString("id");
    }
}
