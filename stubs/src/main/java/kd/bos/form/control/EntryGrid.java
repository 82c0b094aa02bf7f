// Stand-in for the host platform's EntryGrid: the grid of an entry with its selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<String> cellStyles = new ArrayList<>();
    private final Map<String, Object> columnProperties = new LinkedHashMap<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    /** Records each styled cell as "row.field color". */
    public void setCellStyle(List<CellStyle> styles) {
        // This stub only records the styles as text, whereas the host platform sends them to the
        // grid on the client.
        styles.forEach(style -> cellStyles.add(style.getRow() + "." + style.getFieldKey() + " " + style.getBackColor()));
    }

    public List<String> getCellStyles() {
        return cellStyles;
    }

    public void setColumnProperty(String key, String property, Object value) {
        // This stub only records the property under "key.property", whereas the host platform
        // sends it to the column on the client.
        columnProperties.put(key + "." + property, value);
    }

    public Map<String, Object> getColumnProperties() {
        return columnProperties;
    }

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects rows, the first one taking the focus (the user's part, done by the host). */
    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }

    public EntryState getEntryState() {
        return new EntryState(selectRows.length == 0 ? -1 : selectRows[0]);
    }

    /** Stand-in for the host platform's entry grid state. */
    public static class EntryState {
        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
