// Stand-in of the platform type kd.bos.db.tx.TX, written from this module's calls.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DbStore;

/** Transaction scopes of the calling thread (a nested scope is a savepoint of the outer one). */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle required() {
        return begin();
    }

    private static TXHandle begin() {
        Connection c = DbStore.connection();
        Deque<TXHandle> scopes = SCOPES.get();
        try {
            TXHandle h;
            if (scopes.isEmpty()) {
                c.setAutoCommit(false);
                h = new TXHandle(c, null);
            } else {
                h = new TXHandle(c, c.setSavepoint());
            }
            scopes.push(h);
            return h;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void pop(TXHandle h) {
        SCOPES.get().remove(h);
    }
}
