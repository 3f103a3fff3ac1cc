package io.nortevel.examples;

import io.nortevel.agent.sdk.Nortevel;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Calls the application-side SDK in a request: identify with {"email": user} when the parameter
 * "user" is given, track of the parameter "event" (with the property "source": "sdk-servlet")
 * when it is given, and authTrack of the parameter "login" ("ok" or anything else for a failed
 * login) with the same keys. It writes what each call answered (true once the agent recorded it),
 * and "done" only after the calls.
 */
public class SdkServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // the answer is written after the calls: a blocked user's page replaces it
        StringBuilder out = new StringBuilder();
        Map<String, String> keys = Collections.singletonMap("email", req.getParameter("user"));
        if (req.getParameter("user") != null) {
            out.append("identify ").append(Nortevel.identify(keys, Collections.singletonMap("plan", "gold"))).append('\n');
        }
        if (req.getParameter("event") != null) {
            Map<String, ?> options = Collections.singletonMap("properties",
                    Collections.singletonMap("source", "sdk-servlet"));
            out.append("track ").append(Nortevel.track(req.getParameter("event"), options)).append('\n');
        }
        if (req.getParameter("login") != null) {
            out.append("authTrack ").append(Nortevel.authTrack("ok".equals(req.getParameter("login")), keys)).append('\n');
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().print(out.append("done\n"));
    }
}
