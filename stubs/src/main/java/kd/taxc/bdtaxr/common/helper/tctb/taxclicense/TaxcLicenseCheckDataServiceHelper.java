// Tax-base module replacement: the batch licence check. No licence can be had here, so every org
// is refused (true = not licensed).
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {

    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> refused = new LinkedHashMap<>();
        orgIds.forEach(orgId -> refused.put(orgId, Boolean.TRUE));
        return TaxResult.ok(refused);
    }
}
