// Host stand-in internals: the in-memory H2 database behind kd.bos.db, created on first use from
// the DDL in src/main/resources (schema.sql).
package host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Opens one shared in-memory H2 connection on the first call, in SQL Server mode, and runs each
 * non-blank semicolon-separated statement of /schema.sql once. query gives each row as a map keyed
 * by the lowercased column label, in column order; execute gives the update count. reset drops all
 * objects and clears the connection, so the next call runs the DDL again. SQL errors come back as
 * IllegalStateException with the statement appended.
 */
public final class H2 {

    private static Connection connection;

    private H2() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:tcvat;DB_CLOSE_DELAY=-1;MODE=MSSQLServer", "sa", "");
                try (InputStream ddl = H2.class.getResourceAsStream("/schema.sql"); Statement statement = connection.createStatement()) {
                    Scanner scanner = ddl == null ? null : new Scanner(ddl, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
                    String text = scanner != null && scanner.hasNext() ? scanner.next() : "";
                    for (String sql : text.split(";")) {
                        if (!sql.trim().isEmpty()) {
                            statement.execute(sql);
                        }
                    }
                }
            }
            return connection;
        } catch (Exception e) {
            throw new IllegalStateException("H2 stand-in database: " + e.getMessage(), e);
        }
    }

    /** Drops every table, so that the next use starts from the DDL again. */
    public static synchronized void reset() {
        if (connection != null) {
            execute("DROP ALL OBJECTS");
            connection = null;
        }
    }

    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(), result.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Sets the statement's parameters, in their order. */
    public static void bind(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    public static boolean hasTable(String table) {
        return !query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?", table.toUpperCase()).isEmpty();
    }

    public static int execute(String sql, Object... params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            statement.execute();
            return statement.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
