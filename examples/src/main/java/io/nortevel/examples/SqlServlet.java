package io.nortevel.examples;

import org.hibernate.Session;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks items up by the parameter "name" in SQL, through JDBC, or through Hibernate's native
 * queries with native=1. The query is built from the parameter on purpose: it is the injection
 * that the SQL rules detect. "done" is written only after the query ran.
 */
public class SqlServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String sql = "select name from items where name = '" + req.getParameter("name") + "'";
        List<Object> names = new ArrayList<>();
        try {
            if ("1".equals(req.getParameter("native"))) {
                try (Session session = Database.sessionFactory().openSession()) {
                    names.addAll(session.createNativeQuery(sql).list());
                }
            } else {
                // creates and fills the table on first use
                Database.sessionFactory();
                try (Connection c = Database.connection(); Statement statement = c.createStatement();
                     ResultSet rs = statement.executeQuery(sql)) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().println("items " + names);
        resp.getWriter().println("done");
    }
}
