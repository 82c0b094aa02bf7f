// Tax-base module replacement: administrative divisions (store entity bd_admindivision: id, level,
// parent).
package kd.taxc.bdtaxr.common.util.admindivision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdminDivisionUtils {

    /** True when the division of the id, or its ancestor of the level, is the target division. */
    public static boolean isSameTargetLevel(String level, String targetId, String divisionId) {
        DynamicObject division = divisionId == null ? null : BusinessDataServiceHelper.loadSingle(divisionId, "bd_admindivision");
        while (division != null && !level.equals(division.getString("level"))) {
            division = BusinessDataServiceHelper.loadSingle(division.get("parent_id"), "bd_admindivision");
        }
        return division != null && targetId.equals(division.getString("id"));
    }
}
