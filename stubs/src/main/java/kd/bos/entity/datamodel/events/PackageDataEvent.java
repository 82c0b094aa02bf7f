// Stand-in for the host platform's PackageDataEvent: one list or grid cell about to be shown, with
// the links to drop.
package kd.bos.entity.datamodel.events;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {

    private final DynamicObject rowData;
    private final Object source;
    private Object formatValue;
    private List<String> noLinkKey;

    public PackageDataEvent(DynamicObject rowData, Object source, Object formatValue) {
        this.rowData = rowData;
        this.source = source;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getSource() {
        return source;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }

    public void setNoLinkKey(List<String> noLinkKey) {
        this.noLinkKey = noLinkKey;
    }
}
