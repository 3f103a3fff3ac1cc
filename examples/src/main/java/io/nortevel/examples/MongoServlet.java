package io.nortevel.examples;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Builds a Mongo query on the items collection from the parameter "name", taken as a JSON value on
 * purpose: it is the injection that the Mongo rules detect. The client points at a port where no
 * server listens: "find" only builds the query, count=1 runs a count that fails quickly. "done"
 * is written only after the driver call.
 */
public class MongoServlet extends HttpServlet {

    private MongoClient client;

    @Override
    public void init() {
        client = MongoClients.create("mongodb://127.0.0.1:1/?serverSelectionTimeoutMS=200");
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        MongoCollection<BasicDBObject> items = client.getDatabase("example").getCollection("items", BasicDBObject.class);
        BasicDBObject filter = BasicDBObject.parse("{\"name\": " + req.getParameter("name") + "}");
        resp.setContentType("text/plain;charset=UTF-8");
        if ("1".equals(req.getParameter("count"))) {
            try {
                resp.getWriter().println("count " + items.countDocuments(filter));
            } catch (MongoException e) {
                resp.getWriter().println("count failed: no server");
            }
        } else {
            items.find(filter);
            resp.getWriter().println("query " + filter.toJson());
        }
        resp.getWriter().println("done");
    }

    @Override
    public void destroy() {
        client.close();
    }
}
