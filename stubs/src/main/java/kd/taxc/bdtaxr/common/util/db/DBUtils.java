// Tax-base module replacement: raw SQL on the taxc route (kd.bos.db.DB). Queried rows are maps
// keyed by the upper-case column labels, holding the JDBC values.
package kd.taxc.bdtaxr.common.util.db;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBUtils {

    private static final DBRoute TAXC = DBRoute.of("taxc");

    public static void execute(String sql) {
        DB.execute(TAXC, sql);
    }

    public static List<Map<String, Object>> query(String sql) {
        return DB.query(TAXC, sql, resultSet -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toUpperCase(), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static int[] executeBatch(String sql, List<Object[]> paramsList) {
        return DB.executeBatch(TAXC, sql, paramsList);
    }

    public static int[] executeBatch(String dbKey, String sql, List<Object[]> paramsList) {
        return DB.executeBatch(DBRoute.of(dbKey), sql, paramsList);
    }

    public static DataSet queryDataSet(String algoKey, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, TAXC, sql, params);
    }

    public static long getLongId(String table) {
        return DB.genLongId(table);
    }

    public static long[] getLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
