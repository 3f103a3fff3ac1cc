package io.nortevel.examples;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the example application on embedded Tomcat, on 127.0.0.1 and the port given as first
 * argument (0 picks a free one, printed on stdout). A line "stop" on stdin stops the application
 * and exits.
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        // Without an argument the port is 8080; a non-numeric argument throws
        // NumberFormatException.
        Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // getLocalPort reports the port actually bound, which differs from the argument when 0 was
        // given.
        System.out.println("example application listening on port " + tomcat.getConnector().getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                // no console: run until killed
                tomcat.getServer().await();
                return;
            }
        } while (!line.trim().equals("stop"));
        tomcat.stop();
        tomcat.destroy();
        // exit ends the JVM even if non-daemon threads remain.
        System.exit(0);
    }

    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        File base = Files.createTempDirectory("nortevel-example").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        // The connector's address property, not setHostname, binds the socket to loopback.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", base.getAbsolutePath());
        // Only the echo servlet loads at startup; the others are created on first request.
        Tomcat.addServlet(context, "echo", EchoServlet.class.getName()).setLoadOnStartup(1);
        context.addServletMappingDecoded("/echo", "echo");
        context.addServletMappingDecoded("/sql", Tomcat.addServlet(context, "sql", SqlServlet.class.getName()).getName());
        context.addServletMappingDecoded("/hql", Tomcat.addServlet(context, "hql", HqlServlet.class.getName()).getName());
        context.addServletMappingDecoded("/mongo", Tomcat.addServlet(context, "mongo", MongoServlet.class.getName()).getName());
        context.addServletMappingDecoded("/xml", Tomcat.addServlet(context, "xml", XmlServlet.class.getName()).getName());
        context.addServletMappingDecoded("/file", Tomcat.addServlet(context, "file", FileServlet.class.getName()).getName());
        // /run is a second mapping onto the file servlet.
        context.addServletMappingDecoded("/run", "file");
        context.addServletMappingDecoded("/sdk", Tomcat.addServlet(context, "sdk", SdkServlet.class.getName()).getName());
        XssServlet.addTo(context);
        context.addServletMappingDecoded("/page/*", Tomcat.addServlet(context, "page", PageServlet.class.getName()).getName());
        context.addServletMappingDecoded("/trace", Tomcat.addServlet(context, "trace", TracingServlet.class.getName()).getName());
        context.addServletMappingDecoded("/cmd", Tomcat.addServlet(context, "cmd", CmdServlet.class.getName()).getName());
        tomcat.start();
        return tomcat;
    }
}
