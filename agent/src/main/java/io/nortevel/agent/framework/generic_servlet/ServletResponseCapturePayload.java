/*
 * Registers one shared payload on eight javax.servlet.ServletResponse methods and, on entry to
 * each call, copies the status code or header into the request context that the framework reports
 * as current. Status setters pass their first argument when it is an Integer. Header methods
 * called with exactly two arguments pass the name and the value's string form, appending for add
 * methods and replacing for set methods. Exit events, and calls made while no request context is
 * current, are ignored, and apply returns NO_ACTION in every case.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ServletResponseCapturePayload implements ExecutablePayload {

    private static final String JAVAX_SERVLET_SERVLET_RESPONSE =
            "javax.servlet.ServletResponse";
    private static final String SET_STATUS = "setStatus";
    private static final String SEND_ERROR = "sendError";
    private final Framework framework;

    /**
     * Private, so instances exist only inside the hook specs built by createHookSpecs.
     */
    private ServletResponseCapturePayload(Framework framework) {
        this.framework = framework;
    }

    public static List<HookSpec> createHookSpecs(Framework framework) {
        // A single instance serves all eight specs, so apply tells the hooked calls apart by
        // method name alone.
        ExecutablePayload payload = new ServletResponseCapturePayload(framework);
        return Arrays.asList(
            new HookSpec(
                    JAVAX_SERVLET_SERVLET_RESPONSE, SET_STATUS,
                    payload),
            new HookSpec(
                    JAVAX_SERVLET_SERVLET_RESPONSE, SEND_ERROR,
                    payload),
            new HookSpec(
                    JAVAX_SERVLET_SERVLET_RESPONSE, "addHeader",
                    payload),
            new HookSpec(
                    JAVAX_SERVLET_SERVLET_RESPONSE, "setHeader",
                    payload),
            new HookSpec(
                    JAVAX_SERVLET_SERVLET_RESPONSE, "addIntHeader",
                    payload),
            new HookSpec(
                    JAVAX_SERVLET_SERVLET_RESPONSE, "setIntHeader",
                    payload),
            new HookSpec(
                    JAVAX_SERVLET_SERVLET_RESPONSE, "addDateHeader",
                    payload),
            new HookSpec(
                    JAVAX_SERVLET_SERVLET_RESPONSE, "setDateHeader",
                    payload)
        );
    }

    @Override
    public Map<String, Object> apply(CallContext input) {
        if (input.isEnter()) {
            HttpReqContext ctx = framework.getCurrentReqContext();
            if (ctx != null) {
                String methodName = input.getMethodName();
                // Covers both the one-argument and two-argument overloads of these methods, since
                // storeStatusCode reads only the first argument.
                if (methodName.equals(SET_STATUS) ||
                        methodName.equals(SEND_ERROR)) {
                    storeStatusCode(input, ctx);
                } else if (methodName.endsWith("Header") &&
                        input.getArguments().length == 2) {
                    String name = input.argumentAt(0) instanceof String ?
                            (String) input.argumentAt(0) : null;
                    // The value may be a String, an Integer from the int variants or a Long from
                    // the date variants, so a date of 1000 ms is stored as "1000", not as a
                    // formatted date.
                    Object value = input.argumentAt(1);
                    if (name != null && value != null) {
                        // Each hooked header method starts with add or set, so a valid name and
                        // value always reach one of these two branches.
                        if (methodName.startsWith("add")) {
                            ctx.addStoredResponseHeader(name, value.toString());
                        } else if (methodName.startsWith("set")) {
                            ctx.setStoredResponseHeader(name, value.toString());
                        }
                    }
                }
            }
        }
        return NO_ACTION;
    }

    private void storeStatusCode(CallContext input, HttpReqContext ctx) {
        // Checks the length first, so an argument-less call yields null instead of a failed read.
        Object firstParam =
                input.getArguments().length >= 1 ? input.argumentAt(0) : null;
        // Any non-Integer first argument is dropped, and nothing is stored.
        Integer status = firstParam instanceof Integer ?
                (Integer) firstParam : null;
        if (null != status) {
            ctx.storeResponseStatusCode(status);
        }
    }
}
