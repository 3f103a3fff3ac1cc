/*
 * Adapts the generic servlet instrumentation to WebSphere by hooking WebAppFilterChain.doFilter.
 * The request and response come from its two arguments, and the servlet context is read as a
 * property of the request. The version is parsed from the version/WAS.product resource on the
 * system class path.
 */
package io.nortevel.agent.framework.websphere;

import io.nortevel.agent.framework.generic_servlet.RequestHookpointSpecification;
import io.nortevel.agent.framework.generic_servlet.ServletFramework;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.io.ByteSource;
import io.nortevel.agent.untyped.UntypedReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebSphereFramework extends ServletFramework {

    /**
     * DOTALL lets the captured value span line breaks, so a version written across several lines
     * is still matched, newlines included.
     */
    private static final Pattern VERSION_PATTERN
            = Pattern.compile("<version>(.+)</version>", Pattern.DOTALL);

    public WebSphereFramework() {
        // A new specification object is created per framework instance; it holds no state.
        super(new WebSphereRequestHookpointSpecification());
    }

    @Override
    public String getName() {
        return "webSphere";
    }

    @Override
    public String doGetVersion() throws Exception {
        // The ByteSource only describes how to open the resource. The read below opens the stream,
        // consumes it fully and closes it.
        ByteSource source = new ByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                return ClassLoader.getSystemResource("version/WAS.product")
                        .openStream();
            }
        };
        String text = source.asCharSource(Charsets.UTF_8).read();

        Matcher matcher = VERSION_PATTERN.matcher(text);
        // find takes the first match anywhere in the text: for example, <version>9.0.5</version>
        // returns 9.0.5. With no match, an exception is thrown instead of returning a version.
        if (matcher.find()) {
            return matcher.group(1);
        }
        throw new Exception("Could not find <version> in WAS.product");
    }

    private static class WebSphereRequestHookpointSpecification implements RequestHookpointSpecification {

        @Override
        public String getRequestStartClass() {
            return "com.ibm.ws.webcontainer.filter.WebAppFilterChain";
        }

        @Override
        public String getRequestStartMethod() {
            return "doFilter";
        }

        @Override
        public Object extractRequestObjectFromArguments(CallContext callContext) {
            // doFilter takes (request, response); a call with any other argument count gives null.
            if (callContext.arguments.length != 2) {
                return null;
            }
            return callContext.arguments[0];
        }

        @Override
        public Object extractResponseObjectFromArguments(CallContext callContext) {
            if (callContext.arguments.length != 2) {
                return null;
            }
            return callContext.arguments[1];
        }

        @Override
        public Object extractServletContextFromArguments(CallContext callContext) {
            // The context is looked up on argument 0, the request, through its servletContext
            // property.
            return new UntypedReference(callContext.arguments[0])
                    .getProperty("servletContext");
        }
    }
}
