/*
 * Stand-in for the host's database: one H2 database, a file named by the setting homs.db
 * (default data/homs inside the project folder; "mem:NAME" keeps it in memory), shared by all
 * threads. Operations nest their transactions as savepoints; the outermost one commits.
 */
package kd.bos.db;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.host.Settings;
import kd.bos.orm.ORM;

public final class DB {

    private static final ReentrantLock TRANSACTION_LOCK = new ReentrantLock();
    private static final Deque<Savepoint> SAVEPOINTS = new ArrayDeque<>();
    private static Connection connection;

    private DB() {
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            String name = Settings.get("homs.db", "data/homs");
            String url = name.startsWith("mem:") ? "jdbc:h2:" + name + ";DB_CLOSE_DELAY=-1"
                    : "jdbc:h2:file:" + Paths.get(name).toAbsolutePath();
            connection = DriverManager.getConnection(url);
            ORM.create().ensureSchema();
        }
        return connection;
    }

    /** Rows of a query, each a map from lower-case column name to value. */
    public static synchronized List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /** Opens a transaction, or a savepoint inside the open one. */
    public static void begin() {
        TRANSACTION_LOCK.lock();
        synchronized (DB.class) {
            try {
                if (SAVEPOINTS.isEmpty() && connection().getAutoCommit()) {
                    connection().setAutoCommit(false);
                }
                SAVEPOINTS.push(connection().setSavepoint());
            } catch (SQLException e) {
                TRANSACTION_LOCK.unlock();
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ends the innermost transaction: commits the outermost one, keeps a nested one's work. */
    public static void commit() {
        end(false);
    }

    /** Undoes the work of the innermost transaction. */
    public static void rollback() {
        end(true);
    }

    private static void end(boolean rollback) {
        synchronized (DB.class) {
            try {
                Savepoint savepoint = SAVEPOINTS.pop();
                if (rollback) {
                    connection().rollback(savepoint);
                }
                if (SAVEPOINTS.isEmpty()) {
                    connection().commit();
                    connection().setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            } finally {
                TRANSACTION_LOCK.unlock();
            }
        }
    }
}
