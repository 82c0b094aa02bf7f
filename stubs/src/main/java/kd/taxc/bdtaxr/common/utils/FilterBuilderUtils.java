// Tax-base module replacement: filters of the data source mappings.
package kd.taxc.bdtaxr.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {

    /** For each data source, its mapped field in the mapped values. */
    public static Map<Long, QFilter> buildMappingQfilter(Map<Long, Map<String, Object>> mappings) {
        Map<Long, QFilter> filters = new HashMap<>();
        mappings.forEach((table, mapping) -> filters.put(table, new QFilter((String) mapping.get("field"), "in", mapping.get("value"))));
        return filters;
    }
}
