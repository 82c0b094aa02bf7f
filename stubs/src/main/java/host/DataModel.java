// Host stand-in internals: the form's IDataModel over one DynamicObject. setValue outside
// beginInit/endInit tells the view's plug-ins of a change; a reference set by id (a Long, or a
// text replacing a reference) is read from the store, and 0 holds none (a field named id or idN,
// and the form metadata's "numbers", hold plain numbers). A field of an entry row belongs to the
// entry whose rows hold it. A decimal field of the form's metadata takes its numbers as decimals,
// and reads as 0 when it holds nothing.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModel implements IDataModel {

    private final DynamicObject data;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private String lastEntry;
    private Collection<?> decimals = Collections.emptyList();
    private Collection<?> numbers = Collections.emptyList();
    private final Map<String, FieldProp> properties = new HashMap<>();
    private boolean dataChanged;

    public DataModel(DynamicObject data, List<AbstractFormPlugin> plugins) {
        this.data = data;
        this.plugins = plugins;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        Object value = row(name, rowIndex).get(name);
        return value == null && decimals.contains(name) ? BigDecimal.ZERO : value;
    }

    void setDecimals(Collection<?> decimals) {
        this.decimals = decimals;
    }

    void setNumbers(Collection<?> numbers) {
        this.numbers = numbers;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        return getEntryEntity(entryName).get(rowIndex);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryName);
        }
        return rows;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return new MainEntityType(data.getDataEntityType().getName());
    }

    @Override
    public void setValue(String name, Object value) {
        set(data, name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        set(row(name, rowIndex), name, value, rowIndex);
    }

    private void set(DynamicObject owner, String name, Object value, int rowIndex) {
        Object old = owner.get(name);
        Object newValue = value instanceof Number && decimals.contains(name) ? Values.toBigDecimal(value) : value;
        boolean id = value instanceof Long || value instanceof String && ((String) value).matches("\\d+");
        if (id && (old == null || old instanceof DynamicObject) && !decimals.contains(name)
                && !numbers.contains(name) && !name.matches("id\\d*") || value instanceof String && old instanceof DynamicObject) {
            DynamicObject stored = Store.find(value);
            if (stored != null || old != null || Long.valueOf(0).equals(value)) {
                newValue = stored;
            }
        }
        owner.set(name, newValue);
        if (initLevel == 0 && !Values.eq(old, newValue)) {
            dataChanged = true;
            ChangeData change = new ChangeData(owner, Math.max(rowIndex, 0), old, newValue);
            PropertyChangedArgs args = new PropertyChangedArgs(() -> name, new ChangeData[]{change});
            new ArrayList<>(plugins).forEach(plugin -> plugin.propertyChanged(args));
        }
    }

    /**
     * The entry row of the field: of the entry whose rows have it, else of the entry last worked on,
     * else of the one entry that has such a row.
     */
    private DynamicObject row(String field, int rowIndex) {
        for (Object value : data.getDataStorage().values()) {
            if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).stream().anyMatch(row -> row.containsProperty(field))) {
                return ((DynamicObjectCollection) value).get(rowIndex);
            }
        }
        if (lastEntry != null) {
            return getEntryEntity(lastEntry).get(rowIndex);
        }
        List<DynamicObjectCollection> withRow = new ArrayList<>();
        for (Object value : data.getDataStorage().values()) {
            if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).size() > rowIndex) {
                withRow.add((DynamicObjectCollection) value);
            }
        }
        if (withRow.size() != 1) {
            throw new IllegalArgumentException("no entry row holds the field " + field);
        }
        return withRow.get(0).get(rowIndex);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, getEntryRowCount(entryName) > 0 ? 0 : -1);
    }

    /** Moves an entry's current row (the user's part, done by the host). */
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
        lastEntry = entryName;
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.remove(entryName);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        getEntryEntity(entryName).addNew();
        int rowIndex = getEntryRowCount(entryName) - 1;
        setEntryCurrentRowIndex(entryName, rowIndex);
        return rowIndex;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return properties.computeIfAbsent(name, FieldProp::new);
    }

    /** True once a value changed after the form was opened. */
    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /** Marks the opened form unchanged (the host's part). */
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }
}
