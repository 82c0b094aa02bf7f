// Tax-base module replacement: declaration services. A declaration (申报表) number is new for each
// call: SBB, the org id and a five-digit serial counted per form and org.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.Map;

public class DeclareServiceHelper {

    private static final Map<String, Integer> SERIALS = new HashMap<>();

    public static synchronized String generateSBBNo(String entityName) {
        return String.format("SBB-%05d", SERIALS.merge(entityName, 1, Integer::sum));
    }

    public static synchronized String generateSBBNo(String entityName, String orgId) {
        int serial = SERIALS.merge(entityName + "#" + orgId, 1, Integer::sum);
        return String.format("SBB-%s-%05d", orgId, serial);
    }
}
