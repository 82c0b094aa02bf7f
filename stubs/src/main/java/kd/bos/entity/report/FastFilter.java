// Stand-in for the host platform's FastFilter: a report's quick searches, each {"FieldName": [..], "Value": [..]}.
package kd.bos.entity.report;

import java.util.List;
import java.util.Map;

public class FastFilter {

    private final List<Map<String, List<Object>>> fastFilter;

    public FastFilter(List<Map<String, List<Object>>> fastFilter) {
        this.fastFilter = fastFilter;
    }

    public List<Map<String, List<Object>>> getFastFilter() {
        return fastFilter;
    }
}
