// Stand-in for the host platform's Algo: makes DataSets from input rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(CollectionInput input) {
        String[] names = input.getRowMeta().getFieldNames();
        List<DynamicObject> rows = new ArrayList<>();
        for (Object[] values : input.getRows()) {
            if (values.length != names.length) {
                throw new IllegalArgumentException("DataSet: a row of " + values.length + " values for " + names.length + " columns");
            }
            DynamicObject row = new DynamicObject();
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], values[i]);
            }
            rows.add(row);
        }
        return new DataSet(rows);
    }
}
