/*
 * Holds lowercase string identifiers for database products, plus an "unknown" value, as
 * package-private constants for use within the callback package.
 */
package io.nortevel.agent.callback;

class DatabaseProductNames {
    static final String UNKNOWN = "unknown";
    static final String DERBY = "derby";
    static final String SQLITE = "sqlite";
    static final String H2 = "h2";
    static final String HSQLDB = "hsqldb";
    static final String SQL_SERVER = "sql_server";
    static final String MYSQL = "mysql";
    static final String ORACLE = "oracle";
    static final String ENTERPRISEDB = "enterprisedb";
    static final String POSTGRESQL = "postgresql";
    static final String DB2 = "db2";
    static final String VERTICA = "vertica";
    static final String SOLIDDB = "soliddb";
    static final String PHOENIX = "phoenix";
    static final String SYBASE = "sybase";
    static final String SAPANA = "sapana";
    static final String GREENPLUM = "greenplum";
    static final String FIREDBIRD = "firebird";
    static final String INFORMIX = "informix";
    static final String ACCESS = "access";
    static final String EMPRESS = "empress";
    static final String INGRES = "ingres";
    static final String INTERBASE = "interbase";
    static final String POINTBASE = "pointbase";

    /**
     * The private constructor keeps this a constants-only holder that can't be instantiated.
     */
    private DatabaseProductNames() {
    }
}
