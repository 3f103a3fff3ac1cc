package io.nortevel.examples;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.grails.encoder.impl.NoneEncoder;
import org.grails.taglib.encoder.DefaultOutputContextLookup;
import org.grails.taglib.encoder.OutputEncodingStack;
import org.grails.taglib.encoder.OutputEncodingStackAttributes;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.templateresolver.StringTemplateResolver;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * Pages that show the parameter "name" unescaped, as reflected XSS does: /xss/velocity,
 * /xss/freemarker and /xss/thymeleaf render "&lt;p&gt;Hello NAME&lt;/p&gt;" with that template
 * engine, /xss/gsp writes it as a Grails 3 GSP page does, /xss/returned writes what
 * {@link #greeting(String)} returns, and /greeting.jsp is a JSP page compiled by Jasper. Each page
 * ends with "done".
 */
public class XssServlet extends HttpServlet {

    private final VelocityEngine velocity = new VelocityEngine();
    private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_32);
    private final TemplateEngine thymeleaf = new TemplateEngine();

    /** Maps this servlet to /xss/* and sets up JSP pages, with greeting.jsp in the context's folder. */
    static void addTo(Context context) throws IOException {
        context.addServletMappingDecoded("/xss/*", Tomcat.addServlet(context, "xss", XssServlet.class.getName()).getName());
        // JSP tag libraries are not looked for in the class path
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        context.addServletContainerInitializer(new JasperInitializer(), null);
        context.addServletMappingDecoded("*.jsp", Tomcat.addServlet(context, "jsp",
                "org.apache.jasper.servlet.JspServlet").getName());
        try (InputStream page = XssServlet.class.getResourceAsStream("greeting.jsp")) {
            Files.copy(page, new File(context.getDocBase(), "greeting.jsp").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void init() {
        velocity.init();
        thymeleaf.setTemplateResolver(new StringTemplateResolver());
    }

    /** The page of /xss/returned. */
    static String greeting(String name) {
        return "<p>Hello " + name + "</p>";
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = req.getParameter("name");
        resp.setContentType("text/html;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        switch (String.valueOf(req.getPathInfo())) {
            case "/velocity":
                VelocityContext vars = new VelocityContext();
                vars.put("name", name);
                velocity.evaluate(vars, out, "greeting", "<p>Hello $name</p>");
                break;
            case "/freemarker":
                try {
                    new Template("greeting", new StringReader("<p>Hello ${name}</p>"), freemarker)
                            .process(Collections.singletonMap("name", name), out);
                } catch (TemplateException e) {
                    throw new IOException(e);
                }
                break;
            case "/thymeleaf":
                out.print(thymeleaf.process("<p>Hello <th:block th:utext=\"${name}\"/></p>",
                        new org.thymeleaf.context.Context(null, Collections.<String, Object>singletonMap("name", name))));
                break;
            case "/gsp":
                // as a compiled GSP page writes, with the expression codec "none"
                OutputEncodingStack stack = OutputEncodingStack.currentStack(new OutputEncodingStackAttributes.Builder()
                        .outputContext(new DefaultOutputContextLookup.DefaultOutputContext()).topWriter(out)
                        .staticEncoder(new NoneEncoder()).expressionEncoder(new NoneEncoder())
                        .allowCreate(true).pushTop(true).autoSync(false).build());
                stack.getStaticWriter().write("<p>Hello ");
                stack.getExpressionWriter().write(name);
                stack.getStaticWriter().write("</p>");
                stack.pop();
                break;
            case "/returned":
                out.print(greeting(name));
                break;
            default:
                resp.sendError(404);
                return;
        }
        out.println();
        out.println("done");
    }
}
