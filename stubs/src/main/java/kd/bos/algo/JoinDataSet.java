// Stand-in for the host platform's JoinDataSet: a join of two DataSets on one pair of fields,
// with the fields selected from each side (a left join keeps unmatched left rows, right fields null).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftField;
    private String rightField;
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Row> rights = new ArrayList<>();
        right.forEach(rights::add);
        List<DynamicObject> rows = new ArrayList<>();
        for (Row l : left) {
            boolean matched = false;
            for (Row r : rights) {
                if (l.get(leftField) != null && Values.eq(l.get(leftField), r.get(rightField))) {
                    rows.add(joined(l, r));
                    matched = true;
                }
            }
            if (!matched && type == JoinType.LEFT) {
                rows.add(joined(l, null));
            }
        }
        return new DataSet(rows);
    }

    private DynamicObject joined(Row l, Row r) {
        DynamicObject row = new DynamicObject();
        for (String field : leftSelect) {
            row.set(field, l.get(field));
        }
        for (String field : rightSelect) {
            row.set(field, r == null ? null : r.get(field));
        }
        return row;
    }
}
