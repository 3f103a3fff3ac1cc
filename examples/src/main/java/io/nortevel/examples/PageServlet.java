package io.nortevel.examples;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * The pages /page/home and /page/moved, answered as "page NAME" and "done"; any other page under
 * /page/ answers 404, as a missing file does.
 */
public class PageServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String page = String.valueOf(req.getPathInfo());
        if (!page.equals("/home") && !page.equals("/moved")) {
            resp.sendError(404);
            return;
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().println("page " + page.substring(1));
        resp.getWriter().println("done");
    }
}
