package io.nortevel.examples;

import com.mongodb.client.MongoClients;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Makes the calls that the agent traces, each one when its parameter is given: a GET of "url"
 * (HttpURLConnection), "SELECT 1" on a JDBC connection to "pg" and to "mysql" (JDBC URLs with
 * their credentials), and a Mongo client for "mongo" (a connection string; creating the client
 * needs no server). Answers one line per call; a failing database call gives a 500.
 */
public class TracingServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        String url = req.getParameter("url");
        if (url != null) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            out.println("http " + c.getResponseCode());
            c.disconnect();
        }
        for (String db : new String[]{"pg", "mysql"}) {
            String jdbcUrl = req.getParameter(db);
            if (jdbcUrl != null) {
                try (Connection conn = DriverManager.getConnection(jdbcUrl);
                     Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery("SELECT 1")) {
                    rs.next();
                    out.println(db + " " + rs.getInt(1));
                } catch (SQLException e) {
                    throw new ServletException(db + " call failed", e);
                }
            }
        }
        String mongo = req.getParameter("mongo");
        if (mongo != null) {
            MongoClients.create(mongo).close();
            out.println("mongo client");
        }
    }
}
