package io.nortevel.examples;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files and processes: /file?name=... answers the first line of a file of the application's
 * folder (which holds hello.txt), named by the parameter; /run?env=... runs the command "true"
 * with the parameter as the environment variable GREETING. "done" is written only after the file
 * was opened or the command ran.
 */
public class FileServlet extends HttpServlet {

    private File folder;

    @Override
    public void init() {
        folder = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
        try {
            Files.write(new File(folder, "hello.txt").toPath(), "hello\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain;charset=UTF-8");
        if (req.getServletPath().equals("/run")) {
            ProcessBuilder process = new ProcessBuilder("true");
            String env = req.getParameter("env");
            if (env != null) {
                process.environment().put("GREETING", env);
            }
            try {
                resp.getWriter().println("exit " + process.start().waitFor());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        } else {
            try (InputStream in = new FileInputStream(new File(folder, req.getParameter("name")))) {
                byte[] content = new byte[200];
                int n = in.read(content);
                resp.getWriter().println("read " + new String(content, 0, Math.max(n, 0), StandardCharsets.UTF_8).split("\n")[0]);
            }
        }
        resp.getWriter().println("done");
    }
}
