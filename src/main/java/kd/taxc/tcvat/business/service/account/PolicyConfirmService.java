/*
 * Reads the prior policy confirmation, matched by org, purpose and a caller-built date filter, to
 * give this period its default.
 */
package kd.taxc.tcvat.business.service.account;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 政策确认
 */
public class PolicyConfirmService {

    /**
     * 本期是否适用加计抵减政策的默认值：上一期政策确认的取值，上一期没有时为 "0"
     */
    public static String queryBqsfsyjzzcDefaultValue(String draftPurpose, String entity, Long orgId, String skssqq, String skssqz, QFilter preDateFilter) {
        // Which earlier period is read depends entirely on the preDateFilter the caller passes.
        DynamicObject pre = QueryServiceHelper.queryOne(entity, "bqsfsyjzzc", new QFilter[]{new QFilter("orgid", "=", orgId),
                new QFilter("draftpurpose", "=", draftPurpose), preDateFilter});
        // A missing record and a missing field both give "0".
        return pre == null || pre.getString("bqsfsyjzzc") == null ? "0" : pre.getString("bqsfsyjzzc");
    }
}
