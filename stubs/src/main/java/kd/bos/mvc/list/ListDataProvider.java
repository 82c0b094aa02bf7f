// Stand-in for the host platform's ListDataProvider: the rows of a list's entity under its filters.
package kd.bos.mvc.list;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityName;
    private List<QFilter> filters;

    /** The list's entity and filters (the host's part). */
    public void setQuery(String entityName, List<QFilter> filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> found = Store.find(entityName, filters.toArray(new QFilter[0]));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(found.subList(Math.min(start, found.size()), Math.min(start + limit, found.size())));
        return rows;
    }
}
