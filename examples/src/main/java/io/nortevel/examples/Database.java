/*
 * Lazily builds one Hibernate SessionFactory over a named in-memory H2 database and seeds it with
 * two rows through plain JDBC. DB_CLOSE_DELAY=-1 keeps the database alive between connections, so
 * the inserted rows stay visible to later callers of connection() and to Hibernate sessions. The
 * factory must be built before the insert, since its hbm2ddl setting creates the items table.
 */
package io.nortevel.examples;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The example's in-memory H2 database, reached through JDBC and through Hibernate: one table of
 * items, created and filled on first use.
 */
final class Database {

    private static final String URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
    /**
     * Guarded by the class lock of the synchronized accessor; null until first use.
     */
    private static SessionFactory sessionFactory;

    /** A row of the items table. */
    @Entity(name = "Item")
    @Table(name = "items")
    public static class Item {
        @Id
        public int id;
        public String name;
    }

    private Database() {
    }

    static synchronized SessionFactory sessionFactory() throws SQLException {
        if (sessionFactory == null) {
            // create drops and recreates the schema when the factory is built, which happens once
            // because the field is then set.
            sessionFactory = new Configuration()
                    .setProperty("hibernate.connection.url", URL)
                    .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                    .setProperty("hibernate.hbm2ddl.auto", "create")
                    .addAnnotatedClass(Item.class)
                    .buildSessionFactory();
            try (Connection c = connection();
                 PreparedStatement insert = c.prepareStatement("insert into items (id, name) values (?, ?)")) {
                // Ids are 1-based: apple gets 1, pear gets 2.
                String[] names = {"apple", "pear"};
                for (int i = 0; i < names.length; i++) {
                    insert.setInt(1, i + 1);
                    insert.setString(2, names[i]);
                    insert.executeUpdate();
                }
            }
        }
        return sessionFactory;
    }

    static Connection connection() throws SQLException {
        return DriverManager.getConnection(URL);
    }
}
