/*
 * Writes one param line per request parameter with its values joined by commas, then the body read
 * line by line with the line breaks dropped, all as UTF-8 plain text.
 */
package io.nortevel.examples;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Answers the parameters and the body it was sent, as plain text.
 */
public class EchoServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
            out.println("param " + e.getKey() + "=" + String.join(",", e.getValue()));
        }
        StringBuilder body = new StringBuilder();
        // getParameterMap ran first, so a form-encoded POST body may already be consumed by
        // parameter parsing and read here as empty.
        BufferedReader reader = req.getReader();
        for (String line; (line = reader.readLine()) != null; ) {
            body.append(line);
        }
        out.println("body " + body);
    }
}
