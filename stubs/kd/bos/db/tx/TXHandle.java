// Stand-in for the host platform's kd.bos.db.tx.TXHandle: one JDBC transaction; rolled back on close if marked, else committed.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public class TXHandle implements AutoCloseable {

    /** Open transactions of the thread, innermost first. */
    private static final ThreadLocal<Deque<TXHandle>> OPEN = new ThreadLocal<Deque<TXHandle>>() {
        @Override
        protected Deque<TXHandle> initialValue() {
            return new ArrayDeque<>();
        }
    };

    private final Connection connection;
    private boolean rollbackOnly;
    private boolean closed;

    private TXHandle(Connection connection) {
        this.connection = connection;
    }

    static TXHandle open(Connection connection) {
        TXHandle handle = new TXHandle(connection);
        OPEN.get().push(handle);
        return handle;
    }

    /** Connection of the innermost open transaction of this thread, or null outside transactions. */
    public static Connection currentConnection() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.connection;
    }

    /** Makes the writes so far permanent. */
    public void commit() {
        if (closed) {
            throw new IllegalStateException("Transaction already closed.");
        }
        if (rollbackOnly) {
            throw new IllegalStateException("Transaction is marked for rollback.");
        }
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Commit failed: " + e.getMessage(), e);
        }
    }

    /** The writes of this transaction are undone when it closes. */
    public void markRollback() {
        rollbackOnly = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        OPEN.get().remove(this);
        try {
            if (rollbackOnly) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Ending the transaction failed: " + e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the connection is gone either way
            }
        }
    }
}
