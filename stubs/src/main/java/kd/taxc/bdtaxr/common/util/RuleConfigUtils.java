// Tax-base module replacement: the fields of a custom data source (store entity
// tctb_custom_datasource: name = the source entity, entryentity rows: fieldname with the flags
// orgstate and datastate).
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RuleConfigUtils {

    /** "entity", and the org ("orgstate") and date ("datastate") field of the source. */
    public static Map<String, String> get(Long tableId) {
        Map<String, String> fields = new HashMap<>();
        DynamicObject source = BusinessDataServiceHelper.loadSingle(tableId, "tctb_custom_datasource");
        if (source == null) {
            return fields;
        }
        fields.put("entity", source.getString("name"));
        for (DynamicObject field : source.getDynamicObjectCollection("entryentity")) {
            for (String state : new String[]{"orgstate", "datastate"}) {
                if (field.getBoolean(state)) {
                    fields.put(state, field.getString("fieldname"));
                }
            }
        }
        return fields;
    }
}
