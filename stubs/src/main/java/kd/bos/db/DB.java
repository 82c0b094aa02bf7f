// Stand-in for the host platform's DB: raw SQL on the in-memory H2 database (host.H2). Every route
// reaches the one database; ids come from the store's sequence, so they are unique across both.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.H2;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return H2.execute(sql) >= 0;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return H2.execute(sql, params) >= 0;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = H2.connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                H2.bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = H2.connection().prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> values : H2.query(sql, params == null ? new Object[0] : params)) {
            DynamicObject row = new DynamicObject();
            row.getDataStorage().putAll(values);
            rows.add(row);
        }
        return new DataSet(rows);
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return H2.hasTable(table);
    }

    public static boolean existColumn(DBRoute route, String table, String column) {
        return !H2.query("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = ? AND UPPER(COLUMN_NAME) = ?",
                table.toUpperCase(), column.toUpperCase()).isEmpty();
    }

    public static long genLongId(String table) {
        return Store.newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static String genStringId(String table) {
        return String.valueOf(Store.newId());
    }
}
