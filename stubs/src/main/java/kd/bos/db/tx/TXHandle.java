// Stand-in for the host platform's TXHandle: one transaction on the single H2 connection. A handle
// opened inside another joins it (a new one included); the outermost close commits, or rolls back
// when any handle was marked. The ORM store is not transactional.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import host.H2;

public class TXHandle implements AutoCloseable {

    private static int open;
    private static boolean rollback;

    TXHandle() {
        if (open++ == 0) {
            rollback = false;
            try {
                H2.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--open > 0) {
            return;
        }
        Connection connection = H2.connection();
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
