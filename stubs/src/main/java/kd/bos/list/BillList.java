// Stand-in for the host platform's BillList: the grid of a list with its selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private String entityId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRowInfo;
    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private int refreshed;

    public BillList(String key) {
        super(key);
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFilter(QFilter filter) {
        queryFilterParameter.setFilter(filter);
    }

    public void setOrderBy(String orderBy) {
        queryFilterParameter.setOrderBy(orderBy);
    }

    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void refresh() {
        refreshed++;
    }

    public int getRefreshed() {
        return refreshed;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    /** Reloads the grid; the stand-in's rows are read when the run is recorded. */
    /** Selects rows by primary key, the last one being the current row (the user's part, done by the host). */
    public void selectRows(Iterable<?> primaryKeys) {
        selectedRows.clear();
        for (Object primaryKey : primaryKeys) {
            currentSelectedRowInfo = new ListSelectedRow(primaryKey);
            selectedRows.add(currentSelectedRowInfo);
        }
    }
}
