// Stand-in for the host platform's DataSet: in-memory rows, read once from front to back. One
// built by executeSql (a select with no FROM) queries the rows of this data set, grouped the way
// QueryServiceHelper groups (host.Query).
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

    public void close() {
        position = rows.size();
    }
}
