// Stand-in for the host platform's Row: one row of a DataSet; names are looked up ignoring case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    /** The row's values by name (host internals read them). */
    public DynamicObject getValues() {
        return values;
    }

    public Object get(String name) {
        for (Map.Entry<String, Object> value : values.getDataStorage().entrySet()) {
            if (value.getKey().equalsIgnoreCase(name)) {
                return value.getValue();
            }
        }
        return null;
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : Values.toLong(value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : Values.toBigDecimal(value);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }
}
