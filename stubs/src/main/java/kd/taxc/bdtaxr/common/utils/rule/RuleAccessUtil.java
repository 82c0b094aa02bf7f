// Tax-base module replacement: a data source's entity and org field ("entry.field" when the field
// lies on an entry).
package kd.taxc.bdtaxr.common.utils.rule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RuleAccessUtil {

    public static Map<String, String> getTableFields(Long tableId) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(tableId, "tctb_custom_datasource");
        Map<String, String> fields = new HashMap<>();
        fields.put("entity", source.getString("name"));
        for (DynamicObject field : source.getDynamicObjectCollection("entryentity")) {
            String sub = field.getString("fieldsubname");
            if (field.getBoolean("orgstate")) {
                fields.put("orgstate", sub == null || sub.equals(source.getString("name")) ? field.getString("fieldname") : sub + "." + field.getString("fieldname"));
            }
        }
        return fields;
    }
}
