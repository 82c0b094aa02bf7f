// Stand-in for the host platform's DB: raw SQL on the in-memory H2 database (host.H2).
package kd.bos.db;

import host.H2;

public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return H2.execute(sql) >= 0;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return H2.execute(sql, params) >= 0;
    }
}
