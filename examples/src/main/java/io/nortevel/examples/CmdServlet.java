package io.nortevel.examples;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Runs "echo ping HOST" with the parameter "host" through Runtime.exec(String), or through
 * new ProcessBuilder(String...) when builder=1, as a command built from a parameter. It answers
 * the exit code, and "done" only after the command ran.
 */
public class CmdServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String host = req.getParameter("host");
        Process process = "1".equals(req.getParameter("builder"))
                ? new ProcessBuilder("echo", "ping", host).start()
                : Runtime.getRuntime().exec("echo ping " + host);
        try {
            resp.setContentType("text/plain;charset=UTF-8");
            resp.getWriter().println("exit " + process.waitFor());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        resp.getWriter().println("done");
    }
}
