/*
 * Shared precision helper: every key in the given set maps to its own new decimal EntityField, and
 * all of them carry the same format string and scale.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 精度处理公共方法
 */
public class CommonHandle {

    /**
     * Each key gets a decimal EntityField with the format and scale.
     */
    public static Map<String, EntityField> generateCustomEntity(Set<String> keys, String formatStr, int scale) {
        // The map is sized to the key count; an empty set gives an empty map.
        Map<String, EntityField> result = new HashMap<>(keys.size());
        for (String key : keys) {
            EntityField entityField = new EntityField();
            entityField.setFieldId(key);
            entityField.setFieldType("decimal");
            // Decimal fields have no options, so each field gets its own empty combo list.
            entityField.setComboItems(new ArrayList<>());
            entityField.setFormatStr(formatStr);
            entityField.setScale(scale);
            result.put(key, entityField);
        }
        return result;
    }
}
