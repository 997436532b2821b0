/* Stand-in for the host platform's database access: runs SQL on one H2 database per JVM (setting "host.db.url"). */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.SqlParameter;
import kd.bos.orm.OrmStore;

public class DB {
	/** Entities whose tables the host's schema views and the project's SQL read: created before host-schema.sql runs. */
	private static final String[] SQL_READ_ENTITIES = {"bos_devportal_bizcloud", "bos_devportal_bizapp", "ide_pluginscript",
			"bos_dynplugin", "bos_dynpluginbind"};
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
	private static Connection connection;

	public static synchronized Connection getConnection() {
		if (connection == null) {
			try {
				String url = System.getProperty("host.db.url", "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
				connection = DriverManager.getConnection(url, "sa", "");
				for (String entity : SQL_READ_ENTITIES) {
					OrmStore.ensureTables(entity);
				}
				runScript(hostSchema());
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return connection;
	}

	/** The host's schema script (stubs/src/main/resources/host-schema.sql). */
	public static String hostSchema() {
		try (InputStream in = DB.class.getClassLoader().getResourceAsStream("host-schema.sql")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("host-schema.sql", e);
		}
	}

	/** Runs the statements of a script (separated by ";" at line ends; "--" lines are comments). */
	public static void runScript(String script) {
		StringBuilder stmt = new StringBuilder();
		for (String line : script.split("\n")) {
			if (line.trim().startsWith("--")) {
				continue;
			}
			stmt.append(line).append('\n');
			if (line.trim().endsWith(";")) {
				execute(stmt.toString().trim());
				stmt.setLength(0);
			}
		}
	}

	public static synchronized int execute(String sql, Object... params) {
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + ": " + sql, e);
		}
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, new Object[0], handler);
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSQL(), sql.getParams(), handler);
	}

	public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
		Object[] values = new Object[params == null ? 0 : params.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = params[i].getValue();
		}
		return query(route, sql, values, handler);
	}

	/**
	 * This stub ignores the route, and every statement runs on the one shared H2 connection,
	 * unlike the platform, which uses the route to pick the database.
	 */
	public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage() + ": " + sql, e);
		}
	}

	public static DBType getDBType(DBRoute route) {
		// This stub always answers H2, whatever the route, while the platform reports the type of
		// the database behind the route.
		return DBType.H2;
	}

	/** A new long id for a row of the table. */
	public static long genLongId(String table) {
		return IDS.incrementAndGet();
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}
}
