// Stand-in for the host platform's DispatchServiceHelper: calls a service of another application.
// Only tpo's TaxRefundInfoService.deleteTaxRefundInfo is served (on the store's tpo_tax_refund_info),
// and the tax base's RuleFilterService.setAssgrpConditionJson, which rewrites auxiliary group
// conditions for the general ledger: with no auxiliary groups kept here it returns the condition;
// a service of an application that is not here answers only when the store entity host_service
// has a row (app, service) that deploys it, and then returns nothing; otherwise the call fails.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        if ("tpo".equals(appId) && "TaxRefundInfoService".equals(serviceName) && "deleteTaxRefundInfo".equals(methodName)) {
            return deleteTaxRefundInfo(Values.toList(paras[0]));
        }
        if ("RuleFilterService".equals(serviceName) && "setAssgrpConditionJson".equals(methodName)) {
            return paras[0];
        }
        QFilter deployed = new QFilter("app", "=", appId).and("service", "=", serviceName);
        if (Store.find("host_service", deployed.toArray()).isEmpty()) {
            throw new IllegalStateException("service " + appId + "." + serviceName + "." + methodName + " is not deployed");
        }
        return null;
    }

    /** Deletes the refund records of these declarations; one already refunded or vouchered stays and fails. */
    private static Map<String, Object> deleteTaxRefundInfo(List<Object> declareNums) {
        List<Map<String, String>> failures = new ArrayList<>();
        for (DynamicObject refund : Store.find("tpo_tax_refund_info", new QFilter[]{new QFilter("declarenum", "in", declareNums)})) {
            if ("1".equals(refund.getString("taxrefundstatus")) || "1".equals(refund.getString("isvoucher"))) {
                Map<String, String> failure = new HashMap<>();
                failure.put("failnum", refund.getString("declarenum"));
                failure.put("errormsg", "退税信息" + refund.getString("billno") + "已退税或已生成凭证，不能删除。");
                failures.add(failure);
            } else {
                Store.delete("tpo_tax_refund_info", new QFilter[]{new QFilter("id", "=", refund.getPkValue())});
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", failures.isEmpty());
        result.put("data", failures);
        return result;
    }
}
