// Stand-in for the host platform's DataSet: in-memory rows, read once from front to back; joined,
// filtered by conditions (host.Where) and sorted into new DataSets. One built by executeSql (a
// select with no FROM) queries the rows of this data set, grouped the way QueryServiceHelper
// groups (host.Query).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import host.Query;
import host.Where;
import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row> {

    private static final Pattern SELECT = Pattern.compile("(?is)^\\s*select\\s+(.*?)(?:\\s+group\\s+by\\s+.*)?$");

    private final List<DynamicObject> rows;
    private int position;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    private List<DynamicObject> remaining() {
        return rows.subList(position, rows.size());
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(remaining()));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(copy(), fields);
    }

    /** The rows themselves (ORM reads them as plain objects). */
    public List<DynamicObject> rows() {
        return remaining();
    }

    /** The number of rows whose field has a value, or of its distinct values. */
    public int count(String field, boolean distinct) {
        Stream<Object> values = remaining().stream().map(row -> new Row(row).get(field)).filter(Objects::nonNull);
        return (int) (distinct ? values.distinct() : values).count();
    }

    public DataSet executeSql(String sql) {
        Matcher select = SELECT.matcher(sql);
        if (!select.matches()) {
            throw new IllegalArgumentException("DataSet stand-in: not a select on its own rows: " + sql);
        }
        return new DataSet(Query.query("", new ArrayList<>(remaining()), select.group(1), null, null, -1));
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    /** The rows for which the condition (host.Where) holds. */
    public DataSet where(String condition) {
        List<DynamicObject> kept = new ArrayList<>();
        remaining().stream().filter(row -> Where.test(condition, row)).forEach(kept::add);
        return new DataSet(kept);
    }

    /** The rows sorted by the fields, each "name" or "name desc". */
    public DataSet orderBy(String[] fields) {
        List<DynamicObject> sorted = new ArrayList<>(remaining());
        Query.sort(sorted, String.join(",", fields));
        return new DataSet(sorted);
    }

    public void close() {
        position = rows.size();
    }
}
