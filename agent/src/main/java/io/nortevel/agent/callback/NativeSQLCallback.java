/*
 * Works out which SQL database product sits behind an intercepted Hibernate, EclipseLink,
 * DataNucleus or OpenJPA session or entity manager, records it for the current thread, then hands
 * the call to the parent pre-callback. doPre looks up the intercepted object in a weak-keyed cache
 * whose loader, detectDatabaseProduct, picks a framework by instance check on a class name. It
 * then walks that framework's object graph through the Untyped wrapper classes to a dialect,
 * platform, adapter or dictionary object, and maps that object's simple class name to a lowercase
 * product string. The result lands in a per-thread slot that getLastDatabaseProduct reads. The
 * wrappers read properties by name through UntypedReference instead of through the libraries' own
 * types.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.DetachedThreadLocal;
import io.nortevel.agent.relocated.com.google.common.cache.CacheBuilder;
import io.nortevel.agent.relocated.com.google.common.cache.CacheLoader;
import io.nortevel.agent.relocated.com.google.common.cache.LoadingCache;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ExecutionException;

public class NativeSQLCallback extends MultiHookPointPreJsCallback {
	private static final Logger LOGGER = LoggerFactory.get( MultiHookPointPreJsCallback.class );

	/**
	 * Holds the product detected by the most recent doPre on this thread. Each detection
	 * overwrites it.
	 */
	private static final DetachedThreadLocal<String> LAST_DATABASE_PRODUCT =
			new DetachedThreadLocal<>(DetachedThreadLocal.Cleaner.INLINE);

	/**
	 * Detection runs once per session/entity manager instance. Weak keys are compared by identity,
	 * and an entry is dropped once its instance is unreachable. An "unknown" result is cached like
	 * any other.
	 */
	private static final LoadingCache<Object, String> CACHE_ENTITY_MANAGER_DB_PRODUCT = CacheBuilder
			.newBuilder()
			.weakKeys()
			.build( new CacheLoader<Object, String>() {
				@Override
				public String load( Object key ) throws Exception {
					// Runs only on a cache miss for a given instance. Guava does not cache a
					// thrown exception, so a failed detection is retried on the next doPre for the
					// same object.
					return detectDatabaseProduct(key);
				}
			} );

	/**
	 * These fully qualified class names are matched as strings by detectDatabaseProduct and the
	 * wrappers below, so the persistence libraries are never referenced as types in this class.
	 */
	private static final String SESSION_CLASS = "org.hibernat" + new String() + "e.Session";
	private static final String STATELESS_SESSION_CLASS = "org.hibernat" + new String() + "e.StatelessSession";
	private static final String HIBERNATE_ENTITY_MANAGER_CLASS = "org.hibernat" + new String()
			+ "e.jpa.HibernateEntityManager";
	private static final String ECLIPSELINK_JPA_ENTITY_MANAGER_CLASS = "org.eclipse.persistence.jpa.JpaEntityManager";
	private static final String DATANUCLEUS_JPA_ENTITY_MANAGER_CLASS = "org.datanucleus.api.jpa.JPAEntityManager";
	private static final String OPENJPA_ENTITY_MANAGER_CLASS = "org.apache.openjpa.persistence.OpenJPAEntityManager";

	/**
	 * Rule and parameters go unchanged to the parent. Instances add no state of their own, because
	 * detection results live only in the static cache and the thread-local.
	 */
	public NativeSQLCallback(Rule rule, Map<String, Object> parameters) {
		super(rule, parameters);
	}

	/**
	 * Returns "unknown" if this thread has not yet identified a product.
	 */
	public static String getLastDatabaseProduct() {
		// Nothing in this class clears the slot, so a later call on the same thread still sees the
		// product from its most recent detection.
		String dbProduct = LAST_DATABASE_PRODUCT.get();
		return dbProduct == null ? "unknown" : dbProduct;
	}

	@Override
	protected Map<String, Object> doPre(
			RuleExecutionContext executionCtx,
			CallContext.Enter callCtx,
			SimplifiedBindingAccessorsStore simplifiedBindingAccessorsStore) {
		String databaseProduct;
		// getThis() is the intercepted session or entity manager and serves as the cache key, so
		// repeated calls on one instance detect only once.
		try {
			// Checked failures from the loader arrive as ExecutionException and are rethrown with
			// the call's method and arguments. Unchecked ones surface as Guava's
			// UncheckedExecutionException and are not caught here.
			databaseProduct = CACHE_ENTITY_MANAGER_DB_PRODUCT.get( callCtx.getThis() );
		} catch( ExecutionException e ) {
			throw new CallbackExecutionException(callCtx.getMethod(), callCtx.getArguments(), e);
		}
		// An unrecognized instance yields "unknown" rather than null, so it still reaches the
		// thread-local and the parent callback below.
		if(databaseProduct == null) {
			logger.debug( "Could not identify entity manager implementation, this is %s", callCtx.getThis() );
			return NO_ACTION;
		}
		logger.debug( "Identified database product as %s", databaseProduct );
		// The product is recorded before the parent callback runs.
		LAST_DATABASE_PRODUCT.set( databaseProduct );

		// The parent's result decides the action. This override only adds the detection step in
		// front of it.
		return super.doPre( executionCtx, callCtx, simplifiedBindingAccessorsStore );

	}

	/**
	 * The first matching type wins, so an object that is an instance of several listed types is
	 * resolved by the earliest check.
	 */
	private static String detectDatabaseProduct(Object thiz) {
		String databaseProduct;
		if (UntypedReference.isInstanceOf(thiz, SESSION_CLASS)) {
			databaseProduct = hibernateDatabaseProduct(new UntypedSession(thiz, SESSION_CLASS));
		} else if (UntypedReference.isInstanceOf(thiz, HIBERNATE_ENTITY_MANAGER_CLASS)) {
			// An entity manager is not itself a session, so its wrapped session is fetched first
			// and then goes through the same dialect lookup as a directly intercepted Session.
			databaseProduct = hibernateDatabaseProduct(
					new UntypedHibernateEntityManager( thiz ).getSession());
		} else if (UntypedReference.isInstanceOf(thiz, STATELESS_SESSION_CLASS)) {
			databaseProduct = hibernateDatabaseProduct( new UntypedSession(thiz, STATELESS_SESSION_CLASS));
		} else if (UntypedReference.isInstanceOf(thiz, ECLIPSELINK_JPA_ENTITY_MANAGER_CLASS)) {
			// EclipseLink resolves the product through the active session's datasource platform
			// rather than through a dialect.
			databaseProduct = eclipseDatabaseProduct(new UntypedEclipseJpaEntityManager(thiz));
		} else if (UntypedReference.isInstanceOf(thiz, DATANUCLEUS_JPA_ENTITY_MANAGER_CLASS)) {
			databaseProduct = datanucleusDatabaseProduct(new UntypedDataNucleusJpaEntityManager(thiz));
		} else if (UntypedReference.isInstanceOf(thiz, OPENJPA_ENTITY_MANAGER_CLASS)) {
			databaseProduct = openjpaDatabaseProduct(new UntypedOpenJPAEntityManager(thiz));
		} else {
			// An unrecognized class returns here, so it skips the second "unknown" log below, and
			// each failure kind logs its own message.
			LOGGER.debug("Session/entity manager class not recognized: %s", thiz);
			return "unknown";
		}
		// Reached when a framework was recognized but its class name matched no prefix. The
		// "unknown" value is still returned and cached for that instance.
		if ("unknown".equals(databaseProduct)) {
			LOGGER.debug("Not possible to detect db product from session/entity manager: %s", thiz);
		}
		return databaseProduct;
	}

	private static String hibernateDatabaseProduct(UntypedSession session) {
		// Only the simple class name is used, so the package of the dialect does not matter. If
		// getDialect() returns null, getClass() throws an unchecked exception that reaches doPre
		// wrapped by Guava rather than as ExecutionException.
		String dialectClass = session.getSessionFactory().getDialect().getClass().getSimpleName();
		return detectDatabaseProductHibernate(dialectClass);
	}

	private static String eclipseDatabaseProduct(UntypedEclipseJpaEntityManager jpaEntityManager) {
		// Follows the same pattern as the Hibernate path: the simple class name of the active
		// session's datasource platform selects the product.
		String platformClass = jpaEntityManager.getActiveSession().getDatasourcePlatform().getClass().getSimpleName();
		return detectDatabaseProductEclipselink(platformClass);
	}

	private static String datanucleusDatabaseProduct(UntypedDataNucleusJpaEntityManager jpaEntityManager) {
		// Returns null when the store manager is not RDBMS-based, because only then is there an
		// adapter to name.
		final Object datastoreAdapter = jpaEntityManager.getExecutionContext()
				.getNucleusContext()
				.getStoreManager()
				.getDatastoreAdapter();
		// Null here means a non-RDBMS store, and the "unknown" returned is cached for that entity
		// manager like any other result.
		if (datastoreAdapter == null) {
			LoggerFactory.get( NativeSQLCallback.class)
					.debug("Store manager is not an RDBMSStoreManager");
			return "unknown";
		}

		// For example, an adapter class with simple name "MySQLAdapter" gives "mysql".
		return detectDatabaseProductDataNucleus(datastoreAdapter.getClass().getSimpleName());
	}

	private static String openjpaDatabaseProduct(UntypedOpenJPAEntityManager untypedOpenJPAEntityManager) {
		// Returns null when the configuration is not JDBC-based, because only then is there a
		// dictionary to name.
		final Object dbDictionary = untypedOpenJPAEntityManager.getBroker()
				.getConfiguration()
				.getDBDictionary();
		// Null means the configuration is not a JDBC one, and the resulting "unknown" is cached
		// for that entity manager.
		if (dbDictionary == null) {
			LoggerFactory.get( NativeSQLCallback.class )
					.debug("OpenJPAConfiguration is not a JDBC configurration");
			return "unknown";
		}

		// For example, a dictionary with simple name "OracleDictionary" gives "oracle".
		return detectDatabaseProductOpenJPA(dbDictionary.getClass().getSimpleName());
	}

	/**
	 * Matching is by prefix of the dialect's simple class name, e.g. a simple name
	 * "MySQL57Dialect" gives "mysql". Anything unlisted gives "unknown".
	 */
	private static String detectDatabaseProductHibernate(String dialectClass) {
		// Prefixes are tried in this order. For example, "HSQLDialect" does not start with "H2",
		// falls through to the HSQL branch and gives "hsqldb".
		if (dialectClass.startsWith("MySQL")) {
			return "mysql";
		} else if (dialectClass.startsWith("PostgreSQL")) {
			return "postgresql";
		} else if (dialectClass.startsWith("Oracle")) {
			return "oracle";
		} else if (dialectClass.startsWith("SQLServer")) {
			// startsWith is case-sensitive, so a name beginning "SqlServer" matches nothing and
			// gives "unknown".
			return "sql_server";
		} else if (dialectClass.startsWith("H2")) {
			return "h2";
		} else if (dialectClass.startsWith("HSQL")) {
			return "hsqldb";
		} else if (dialectClass.startsWith("Sybase")) {
			return "sybase";
		} else if (dialectClass.startsWith("DB2")) {
			return "db2";
		} else if (dialectClass.startsWith("Derby")) {
			return "derby";
		} else if (dialectClass.startsWith("Firebird")) {
			return "firebird";
		} else if (dialectClass.startsWith("Informix")) {
			return "informix";
		} else if (dialectClass.startsWith("Ingres")) {
			return "ingres";
		} else if (dialectClass.startsWith("Interbase")) {
			return "interbase";
		} else if (dialectClass.startsWith("Pointbase")) {
			return "pointbase";
		} else {
			return "unknown";
		}
	}

	/**
	 * Matching is by prefix of the platform's simple class name, e.g. "PostgreSQLPlatform" gives
	 * "postgresql".
	 */
	private static String detectDatabaseProductEclipselink(String datasourcePlatformClass) {
		// Uses the same prefix rules as the Hibernate mapping but has no Ingres, Interbase or
		// Pointbase branches, so platform names with those prefixes give "unknown".
		if (datasourcePlatformClass.startsWith("DB2")) {
			return "db2";
		} else if (datasourcePlatformClass.startsWith("Derby")) {
			return "derby";
		} else if (datasourcePlatformClass.startsWith("Firebird")) {
			return "firebird";
		} else if (datasourcePlatformClass.startsWith("H2")) {
			return "h2";
		} else if (datasourcePlatformClass.startsWith("HSQL")) {
			return "hsqldb";
		} else if (datasourcePlatformClass.startsWith("Informix")) {
			return "informix";
		} else if (datasourcePlatformClass.startsWith("MySQL")) {
			return "mysql";
		} else if (datasourcePlatformClass.startsWith("Oracle")) {
			return "oracle";
		} else if (datasourcePlatformClass.startsWith("PostgreSQL")) {
			return "postgresql";
		} else if (datasourcePlatformClass.startsWith("SQLServer")) {
			return "sql_server";
		} else if (datasourcePlatformClass.startsWith("Sybase")) {
			return "sybase";
		} else {
			return "unknown";
		}
	}

	/**
	 * Matching is by prefix of the dictionary's simple class name. The prefix here is "Postgres",
	 * not "PostgreSQL", e.g. "PostgresDictionary" gives "postgresql". MariaDB is reported as
	 * "mysql".
	 */
	private static String detectDatabaseProductOpenJPA(String dbDictionaryClass) {
		// "access", "empress" and "soliddb" are returned only by this mapping. The other three
		// never produce them.
		if (dbDictionaryClass.startsWith("Access")) {
			return "access";
		} else if (dbDictionaryClass.startsWith("DB2")) {
			return "db2";
		} else if (dbDictionaryClass.startsWith("Derby")) {
			return "derby";
		} else if (dbDictionaryClass.startsWith("Empress")) {
			return "empress";
		} else if (dbDictionaryClass.startsWith("Firebird")) {
			return "firebird";
		} else if (dbDictionaryClass.startsWith("H2")) {
			return "h2";
		} else if (dbDictionaryClass.startsWith("HSQL")) {
			return "hsqldb";
		} else if (dbDictionaryClass.startsWith("Informix")) {
			return "informix";
		} else if (dbDictionaryClass.startsWith("Ingres")) {
			return "ingres";
		} else if (dbDictionaryClass.startsWith("Interbase")) {
			return "interbase";
		} else if (dbDictionaryClass.startsWith("MariaDB") || dbDictionaryClass.startsWith("MySQL")) {
			return "mysql";
		} else if (dbDictionaryClass.startsWith("Oracle")) {
			return "oracle";
		} else if (dbDictionaryClass.startsWith("Pointbase")) {
			return "pointbase";
		} else if (dbDictionaryClass.startsWith("Postgres")) {
			return "postgresql";
		} else if (dbDictionaryClass.startsWith("SQLServer")) {
			return "sql_server";
		} else if (dbDictionaryClass.startsWith("Solid")) {
			return "soliddb";
		} else if (dbDictionaryClass.startsWith("Sybase")) {
			return "sybase";
		} else {
			return "unknown";
		}
	}

	/**
	 * Matching is by prefix of the adapter's simple class name, e.g. "SQLiteAdapter" gives
	 * "sqlite". "SQLServer" never matches "SQLite", so their order does not matter.
	 */
	private static String detectDatabaseProductDataNucleus(final String datastoreAdapterClass) {

		// Unlike the Hibernate and OpenJPA mappings, there are no Ingres, Interbase or Pointbase
		// branches here, and "sqlite" is returned only by this mapping.
		if (datastoreAdapterClass.startsWith("DB2")) {
			return "db2";
		} else if (datastoreAdapterClass.startsWith("Derby")) {
			return "derby";
		} else if (datastoreAdapterClass.startsWith("Firebird")) {
			return "firebird";
		} else if (datastoreAdapterClass.startsWith("H2")) {
			return "h2";
		} else if (datastoreAdapterClass.startsWith("HSQL")) {
			return "hsqldb";
		} else if (datastoreAdapterClass.startsWith("Informix")) {
			return "informix";
		} else if (datastoreAdapterClass.startsWith("MySQL")) {
			return "mysql";
		} else if (datastoreAdapterClass.startsWith("Oracle")) {
			return "oracle";
		} else if (datastoreAdapterClass.startsWith("PostgreSQL")) {
			return "postgresql";
		} else if (datastoreAdapterClass.startsWith("SQLServer")) {
			return "sql_server";
		} else if (datastoreAdapterClass.startsWith("SQLite")) {
			return "sqlite";
		} else if (datastoreAdapterClass.startsWith("Sybase")) {
			return "sybase";
		} else {
			return "unknown";
		}
	}

	/**
	 * Wraps a Hibernate entity manager under its expected type name so that its session property
	 * can be read by name.
	 */
	private static class UntypedHibernateEntityManager extends UntypedReference {

		UntypedHibernateEntityManager( Object o ) {
			super( o, HIBERNATE_ENTITY_MANAGER_CLASS );
		}

		UntypedSession getSession() {
			// The wrapped session property is treated as a Hibernate Session, the same as when a
			// Session is intercepted directly.
			return new UntypedSession( this.getProperty( "session" ), SESSION_CLASS );
		}
	}

	/**
	 * The expected type name comes from the caller, so this one wrapper serves both Session and
	 * StatelessSession.
	 */
	private static class UntypedSession extends UntypedReference {

		UntypedSession(Object o, String session) { super(o, session); }

		UntypedSessionFactory getSessionFactory() {
			return new UntypedSessionFactory( this.getProperty( "sessionFactory" ) );
		}
	}

	/**
	 * This wrapper is built without an expected type name, unlike the other wrappers in this
	 * class.
	 */
	private static class UntypedSessionFactory extends UntypedReference {

		UntypedSessionFactory( Object object ) {
			super( object );
		}

		Object getDialect() {
			return this.getProperty("dialect");
		}
	}

	/**
	 * Each wrapper reads one property by name and wraps the value in the next wrapper, so
	 * EclipseLink detection walks from entity manager to active session to datasource platform.
	 */
	private static class UntypedEclipseJpaEntityManager extends UntypedReference {
		UntypedEclipseJpaEntityManager(Object object) { super(object, ECLIPSELINK_JPA_ENTITY_MANAGER_CLASS); }

		UntypedEclipseSession getActiveSession() {
			return new UntypedEclipseSession( this.getProperty( "activeSession" ));
		}
	}

	private static class UntypedEclipseSession extends UntypedReference {
		UntypedEclipseSession(Object object) { super(object, "org.eclipse.persistence.sessions.Session"); }

		Object getDatasourcePlatform() { return this.getProperty( "datasourcePlatform" ); }
	}

	/**
	 * The DataNucleus walk runs from entity manager to execution context, nucleus context and
	 * store manager, and then to the adapter.
	 */
	private static class UntypedDataNucleusJpaEntityManager extends UntypedReference {
		UntypedDataNucleusJpaEntityManager(Object object) {
			super(object, DATANUCLEUS_JPA_ENTITY_MANAGER_CLASS);
		}

		UntypedExecutionContext getExecutionContext() {
			return new UntypedExecutionContext(this.getProperty("executionContext"));
		}
	}

	private static class UntypedExecutionContext extends UntypedReference {
		UntypedExecutionContext(Object o) { super(o, "org.datanucleus.ExecutionContext"); }

		UntypedStoreNucleusContext getNucleusContext() {
			return new UntypedStoreNucleusContext(this.getProperty("nucleusContext"));
		}
	}

	private static class UntypedStoreNucleusContext extends UntypedReference {
		UntypedStoreNucleusContext(Object o) { super(o, "org.datanucleus.StoreNucleusContext"); }

		UntypedStoreManager getStoreManager() {
			return new UntypedStoreManager(this.getProperty("storeManager"));
		}
	}

	private static class UntypedStoreManager extends UntypedReference {
		/**
		 * Only store managers of this type have the adapter property that getDatastoreAdapter
		 * reads.
		 */
		static final String RDBMS_STORE_MANAGER_CLASS = "org.datanucleus.store.rdbms.RDBMSStoreManager";
		UntypedStoreManager(Object o) { super(o, "org.datanucleus.store.StoreManager"); }

		Object getDatastoreAdapter() {
			// The datastoreAdapter property is read through the RDBMS subtype view, so other store
			// managers yield null.
			if (isInstanceOf(object, RDBMS_STORE_MANAGER_CLASS)) {
				return this.cast(RDBMS_STORE_MANAGER_CLASS).getProperty("datastoreAdapter");
			}
			return null;
		}
	}

	/**
	 * The expected type name here is the EntityManagerImpl class, whereas detectDatabaseProduct
	 * selected this path by matching the OpenJPAEntityManager name.
	 */
	private static class UntypedOpenJPAEntityManager extends UntypedReference {
		UntypedOpenJPAEntityManager(Object object) {
			super(object, "org.apache.openjpa.persistence.EntityManagerImpl");
		}

		UntypedBroker getBroker() {
			return new UntypedBroker(this.getProperty("broker"));
		}
	}

	/**
	 * The OpenJPA walk runs from entity manager to broker, then to configuration, and then to the
	 * dictionary.
	 */
	private static class UntypedBroker extends UntypedReference {
		UntypedBroker(Object o) { super(o, "org.apache.openjpa.kernel.Broker"); }

		UntypedOpenJPAConfiguration getConfiguration() {
			return new UntypedOpenJPAConfiguration(this.getProperty("configuration"));
		}
	}

	private static class  UntypedOpenJPAConfiguration extends UntypedReference {
		/**
		 * Only configurations of this type have the dictionary property that getDBDictionary
		 * reads.
		 */
		private static final String JDBC_CONFIGURATION_CLASS = "org.apache.openjpa.jdbc.conf.JDBCConfiguration";
		UntypedOpenJPAConfiguration(Object configuration) {
			super(configuration, "org.apache.openjpa.conf.OpenJPAConfiguration");
		}

		Object getDBDictionary() {
			// The dictionary property is read through the JDBC configuration view, so other
			// configurations yield null.
			if (isInstanceOf(object, JDBC_CONFIGURATION_CLASS)) {
				return this.cast(JDBC_CONFIGURATION_CLASS).getProperty("DBDictionaryInstance");
			}
			return null;
		}
	}
}
