// Stand-in for the host platform's kd.bos.db.DB: raw SQL on one embedded H2 database that every DBRoute reaches.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.MapDataSet;

public class DB {

    /** The one in-memory database; kept while the JVM runs. */
    public static final String URL = "jdbc:h2:mem:pmm;DB_CLOSE_DELAY=-1";
    /** The platform tables the upgrade services use (src/main/resources). */
    private static final String SCHEMA = "classpath:schema/pmm-upgrade.sql";
    /** Sequence behind DBServiceHelper.genLongIds. */
    public static final String ID_SEQUENCE = "t_host_longids";

    /** Auto-commit connection used outside transactions. */
    private static Connection shared;

    private DB() {
    }

    /** Rows of the query, read at once; parameters bind the '?' in order. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        checkRoute(route);
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw failure(algoKey, sql, e);
        }
        return new MapDataSet(rows);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs one statement; true when it gave a result set (as JDBC's execute). */
    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        checkRoute(route);
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw failure(route.getRouteKey(), sql, e);
        }
    }

    /** Runs the statement once per parameter array; the update counts in order. */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        checkRoute(route);
        try (PreparedStatement statement = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw failure(route.getRouteKey(), sql, e);
        }
    }

    /** A new connection to the database (schema loaded), for a transaction of its own. */
    public static synchronized Connection connect() throws SQLException {
        sharedConnection();
        return DriverManager.getConnection(URL);
    }

    /** Drops every table and sequence, then loads the schema again: a clean database. */
    public static synchronized void reset() {
        try {
            if (shared == null || shared.isClosed()) {
                sharedConnection();
                return;
            }
            try (Statement statement = shared.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            }
            loadSchema(shared);
        } catch (SQLException e) {
            throw failure("reset", SCHEMA, e);
        }
    }

    private static Connection sharedConnection() throws SQLException {
        if (shared == null || shared.isClosed()) {
            shared = DriverManager.getConnection(URL);
            try (Statement statement = shared.createStatement();
                 ResultSet tables = statement.executeQuery(
                         "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
                tables.next();
                if (tables.getLong(1) == 0) {
                    loadSchema(shared);
                }
            }
        }
        return shared;
    }

    private static void loadSchema(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("RUNSCRIPT FROM '" + SCHEMA + "' CHARSET 'UTF-8'");
            statement.execute("CREATE SEQUENCE " + ID_SEQUENCE + " START WITH 1000000000");
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        Connection connection = TXHandle.currentConnection();
        if (connection == null) {
            connection = sharedConnection();
        }
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }

    private static void checkRoute(DBRoute route) {
        if (route == null || route.getRouteKey() == null || route.getRouteKey().trim().isEmpty()) {
            throw new IllegalArgumentException("No database route key given: " + route);
        }
    }

    private static RuntimeException failure(String where, String sql, SQLException e) {
        return new IllegalStateException(where + ": " + e.getMessage() + " [" + sql + "]", e);
    }
}
