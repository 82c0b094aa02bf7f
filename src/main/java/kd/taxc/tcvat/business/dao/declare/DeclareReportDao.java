/*
 * Reads VAT declaration data through QueryServiceHelper and keeps no state. queryNsrxx finds one
 * declaration header in tcvat_nsrxx by org and exact period bounds. The id of that header is then
 * the sbbId passed to queryZzsZb or queryXgmZb, which read the main-table rows of the
 * general-taxpayer or small-scale return.
 */
package kd.taxc.tcvat.business.dao.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用于查询增值税申报表的数据
 */
public class DeclareReportDao {

    /**
     * 查询组织所属期的申报表
     * @param typeFilter 申报表类型过滤条件，可为空
     * @param deadline 纳税期限（ajsb 按季、aysb 按月），所属期起止已按期限确定
     * @return 申报表，没有时为 null
     */
    public DynamicObject queryNsrxx(String orgId, Date startDate, Date endDate, QFilter typeFilter, String deadline) {
        List<QFilter> filters = new ArrayList<>();
        // orgId must be numeric text, or Long.valueOf throws NumberFormatException.
        filters.add(new QFilter("org", "=", Long.valueOf(orgId)));
        // The bounds are matched with equality, so a header is found only when its stored start
        // and end equal these dates exactly.
        filters.add(new QFilter("skssqq", "=", startDate));
        filters.add(new QFilter("skssqz", "=", endDate));
        if (typeFilter != null) {
            filters.add(typeFilter);
        }
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno,type,skssqq,skssqz", filters.toArray(new QFilter[0]));
    }

    /**
     * 一般纳税人申报表主表行：应纳税额合计 ynsehj，销售额 xse
     */
    public DynamicObjectCollection queryZzsZb(String sbbId) {
        // sbbId must parse as a long; every row of that declaration is returned, and the
        // collection may be empty.
        return QueryServiceHelper.query("tcvat_ybnsr_zb", "ynsehj,xse", new QFilter[]{new QFilter("sbbid", "=", Long.valueOf(sbbId))});
    }

    /**
     * 小规模纳税人申报表主表行：本期应补（退）税额 bqybtse，销售额 xse
     */
    public DynamicObjectCollection queryXgmZb(String sbbId) {
        return QueryServiceHelper.query("tcvat_xgm_zb", "bqybtse,xse", new QFilter[]{new QFilter("sbbid", "=", Long.valueOf(sbbId))});
    }
}
