/*
 * Records, per thread, which database vendor the most recent hooked JDBC call used, so
 * getLastDatabaseProduct can report it afterwards. doPre takes the connection from the hooked
 * object, which is either the Connection itself or a Statement's connection, and looks up its
 * vendor in a cache keyed by connection. The cache loader reads the JDBC product name once per
 * connection and maps it to a short lowercase label. The label is stored in a thread-local before
 * control passes to the superclass's doPre. Failures along these paths yield "unknown".
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.DetachedThreadLocal;
import io.nortevel.agent.relocated.com.google.common.cache.CacheBuilder;
import io.nortevel.agent.relocated.com.google.common.cache.CacheLoader;
import io.nortevel.agent.relocated.com.google.common.cache.LoadingCache;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class DbVendorIdentifyingCallback extends MultiHookPointPreJsCallback {

	/**
	 * Per-thread slot for the last label. A thread that has never stored one reads null, which
	 * getLastDatabaseProduct turns into "unknown".
	 */
	private static final DetachedThreadLocal<String> LAST_DATABASE_PRODUCT = new DetachedThreadLocal<String>(
			DetachedThreadLocal.Cleaner.INLINE);

	/**
	 * Weak keys let an entry go once its Connection is garbage-collected. Guava compares weak keys
	 * by identity, so two distinct connection objects to the same database are each probed once.
	 */
	private static final LoadingCache<Connection, String> CONNECTION_DB_PRODUCT_CACHE = CacheBuilder.newBuilder()
			.weakKeys().build(new CacheLoader<Connection, String>() {
				@Override
				public String load(Connection key) throws Exception {
					return detectDatabaseProduct(key);
				}
			});

	/**
	 * Returns "unknown" when the metadata or the product name is null, or when getMetaData or
	 * getDatabaseProductName throws SQLException. Otherwise the first matching prefix or substring
	 * below wins, so "PostgreSQL 12.3" gives "postgresql" and a name matching none of them gives
	 * "unknown".
	 */
	private static String detectDatabaseProduct(Connection connection) {
		String databaseProductName;
		try {
			DatabaseMetaData metaData = connection.getMetaData();
			if (metaData == null) {
				return "unknown";
			}
			databaseProductName = metaData.getDatabaseProductName();
			if (databaseProductName == null) {
				return "unknown";
			}
		} catch (SQLException e) {
			return "unknown";
		}

		// a probably incomplete, best effort mapping
		if (databaseProductName.startsWith("Apache Derby")) {
			return "derby";
		} else if (databaseProductName.startsWith("SQLite")) {
			return "sqlite";
		} else if (databaseProductName.startsWith("H2")) {
			return "h2";
		} else if (databaseProductName.contains("HSQL Database Engine")) {
			return "hsqldb";
		} else if (databaseProductName.startsWith("Microsoft SQL Server")) {
			return "sql_server";
		} else if (databaseProductName.contains("MySQL")) {
			return "mysql";
		} else if (databaseProductName.startsWith("Oracle")) {
			return "oracle";
		} else if (databaseProductName.startsWith("EnterpriseDB")) {
			return "enterprisedb";
		} else if (databaseProductName.startsWith("PostgreSQL")) {
			return "postgresql";
		} else if (databaseProductName.startsWith("DB2")) {
			return "db2";
		} else if (databaseProductName.startsWith("Vertica")) {
			return "vertica";
		} else if (databaseProductName.contains("solidDB")) {
			return "soliddb";
		} else if (databaseProductName.startsWith("Phoenix")) {
			return "phoenix";
		} else if (databaseProductName.startsWith("ASE")) {
			return "sybase";
		} else if (databaseProductName.startsWith("Adaptive")) {
			return "sybase";
		} else if (databaseProductName.startsWith("sql server")) {
			return "sybase";

		} else if (databaseProductName.startsWith("HDB")) {
			return "sapana";
		} else if (databaseProductName.startsWith("Greenplum")) {
			return "greenplum";
		}

		return "unknown";
	}

	public static String getLastDatabaseProduct() {
		String s = LAST_DATABASE_PRODUCT.get();
		return s == null ? "unknown" : s;
	}

	public DbVendorIdentifyingCallback(Rule rule, Map<String, Object> callbackDefinition) {
		super(rule, callbackDefinition);
	}

	@Override
	public Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx,
	        SimplifiedBindingAccessorsStore store) {
		Object thiz = callCtx.getThis();
		Connection conn = null;
		if (thiz instanceof Connection) {
			conn = (Connection) thiz;
		} else if (thiz instanceof Statement) {
			try {
				conn = ((Statement) thiz).getConnection();
			} catch (SQLException e) {
				logger.warn(e, "Could not obtain connection from statement");
				// On this path conn stays null, so the lookup below is skipped and "unknown" is
				// the recorded label.
				LAST_DATABASE_PRODUCT.set("unknown");
			}
		}

		// With no connection found, apart from a statement whose connection could not be obtained,
		// the thread's last recorded vendor is left as it was.
		if (conn != null) {
			try {
				// The cache calls detectDatabaseProduct only on the first lookup for this
				// connection object; later calls reuse the stored label.
				LAST_DATABASE_PRODUCT.set(CONNECTION_DB_PRODUCT_CACHE.get(conn));
			} catch (ExecutionException e) {
				// ExecutionException wraps a checked exception thrown by the loader, and the
				// thread's label then becomes "unknown".
				logger.warn(e, "Error determining database product of connection");
				LAST_DATABASE_PRODUCT.set("unknown");
			}
		}

		return super.doPre(executionCtx, callCtx, store);
	}
}
