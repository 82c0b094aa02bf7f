// Stand-in for the host platform's CodeRuleServiceHelper: every entity's code rule is its name in
// upper case, a dash and a six-digit serial that counts on from the last number given.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SERIALS = new HashMap<>();

    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        int serial = SERIALS.merge(entityName, 1, Integer::sum);
        return String.format("%s-%06d", entityName.toUpperCase(), serial);
    }

    public static String[] getBatchNumber(String entityName, DynamicObject dataEntity, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityName, dataEntity, orgId);
        }
        return numbers;
    }
}
