// Host stand-in internals: the upgrade flow of host.Run. The host calls an upgrade service's
// beforeExecuteSqlWithResult, runs the upgrade's SQL files (there are none here), then calls its
// afterExecuteSqlWithResult; each result is printed (null for a hook the service leaves alone).
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class Upgrades {

    private Upgrades() {
    }

    public static Map<String, Object> run(IUpgradeService service) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("before", toJson(service.beforeExecuteSqlWithResult("", "", "taxc", "")));
        out.put("after", toJson(service.afterExecuteSqlWithResult("", "", "taxc", "")));
        return out;
    }

    private static Map<String, Object> toJson(UpgradeResult result) {
        if (result == null) {
            return null;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", result.isSuccess());
        json.put("log", result.getLog());
        json.put("errorInfo", result.getErrorInfo());
        json.put("el", result.getEl());
        return json;
    }
}
