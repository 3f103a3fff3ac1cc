package io.nortevel.examples;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the example application on embedded Tomcat, on 127.0.0.1 and the port given as first
 * argument (0 picks a free one, printed on stdout).
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("example application listening on port " + tomcat.getConnector().getLocalPort());
        tomcat.getServer().await();
    }

    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        File base = Files.createTempDirectory("nortevel-example").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", base.getAbsolutePath());
        Tomcat.addServlet(context, "echo", new EchoServlet()).setLoadOnStartup(1);
        context.addServletMappingDecoded("/echo", "echo");
        tomcat.start();
        return tomcat;
    }
}
