// Stand-in for the host platform's GroupbyDataSet: the rows of a data set grouped by some fields,
// with sums of others; finish() gives one row a group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            Arrays.stream(groupFields).forEach(field -> key.add(row.get(field)));
            DynamicObject group = groups.computeIfAbsent(key, k -> {
                DynamicObject created = new DynamicObject();
                Arrays.stream(groupFields).forEach(field -> created.set(field, row.get(field)));
                return created;
            });
            sumFields.forEach(field -> group.set(field, Values.toBigDecimal(group.get(field)).add(Values.toBigDecimal(row.get(field)))));
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
