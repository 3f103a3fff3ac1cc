package io.nortevel.examples;

import org.hibernate.Session;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks items up by the parameter "name" in HQL, with Session.createQuery(String), or with
 * createQuery(String, Class) when typed=1. The query is built from the parameter on purpose: it is
 * the injection that the HQL rules detect. "done" is written only after the query ran.
 */
public class HqlServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String hql = "from Item i where i.name = '" + req.getParameter("name") + "'";
        List<String> names = new ArrayList<>();
        try (Session session = Database.sessionFactory().openSession()) {
            List<?> items = "1".equals(req.getParameter("typed"))
                    ? session.createQuery(hql, Database.Item.class).list()
                    : session.createQuery(hql).list();
            for (Object item : items) {
                names.add(((Database.Item) item).name);
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().println("items " + names);
        resp.getWriter().println("done");
    }
}
