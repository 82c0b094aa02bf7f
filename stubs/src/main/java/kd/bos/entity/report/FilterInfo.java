// Stand-in for the host platform's FilterInfo: a report's filter panel items, the filters made of
// them (one "prop compareType value" filter an item) and its quick searches.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems;
    private final List<QFilter> qFilters = new ArrayList<>();
    private final FastFilter fastFilter;

    public FilterInfo(List<FilterItemInfo> filterItems, FastFilter fastFilter) {
        this.filterItems = filterItems;
        this.fastFilter = fastFilter;
        filterItems.forEach(item -> qFilters.add(new QFilter(item.getPropName(), item.getCompareType(), item.getValue())));
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public FastFilter getFastFilter() {
        return fastFilter;
    }
}
