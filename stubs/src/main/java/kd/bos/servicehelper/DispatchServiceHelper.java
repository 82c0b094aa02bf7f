// Stand-in for the host platform's DispatchServiceHelper: calls a service of another app. The only
// one called here, the tax base's RuleFilterService.setAssgrpConditionJson, rewrites auxiliary
// group conditions for the general ledger; with no auxiliary groups kept here the condition is
// returned as given.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("RuleFilterService".equals(serviceName) && "setAssgrpConditionJson".equals(methodName)) {
            return params[0];
        }
        throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
    }
}
