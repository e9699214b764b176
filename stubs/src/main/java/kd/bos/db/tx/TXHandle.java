// Stand-in of the platform type kd.bos.db.tx.TXHandle, written from this module's calls.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A transaction scope on the thread's connection: the outermost scope is the JDBC transaction, inner ones are
 * savepoints. markRollback undoes the writes of this scope when it closes; otherwise closing the outermost
 * scope commits.
 */
public class TXHandle implements AutoCloseable {
    private final Connection conn;
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle(Connection conn, Savepoint savepoint) {
        this.conn = conn;
        this.savepoint = savepoint;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        try {
            if (savepoint == null) {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            } else if (rollback) {
                conn.rollback(savepoint);
            } else {
                conn.releaseSavepoint(savepoint);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
