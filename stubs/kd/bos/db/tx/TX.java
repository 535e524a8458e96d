// Stand-in for the host platform's kd.bos.db.tx.TX: starts transactions on the embedded database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    private TX() {
    }

    /** A new transaction of its own connection; DB calls of this thread use it until it is closed. */
    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.connect();
            connection.setAutoCommit(false);
            return TXHandle.open(connection);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot start a transaction: " + e.getMessage(), e);
        }
    }
}
