/*
 * Records the Servlet specification version of the host container in a process-wide singleton,
 * learning it from a hook on Servlet.init. The major and minor numbers stay 0 until an init call
 * carrying a ServletConfig has run, and any later init overwrites them. Both values are atomic
 * integers, so any thread can call getMajor while a servlet is being initialized.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ServletSpecVersion {

    private static final String SERVLET = "javax.servlet.Servlet";
    private static final String SERVLET_CONFIG = "javax.servlet.ServletConfig";

    private static final ServletSpecVersion INSTANCE = new ServletSpecVersion();

    private AtomicInteger major = new AtomicInteger(0);
    private AtomicInteger minor = new AtomicInteger(0);

    private ServletSpecVersion() {}

    /**
     * Major and minor are set one after the other, so a concurrent reader may briefly see the new
     * major alongside the old minor.
     */
    private void set(int major, int minor) {
        this.major.set(major);
        this.minor.set(minor);
    }

    public static List<HookSpec> createHookSpecs() {
        ExecutablePayload payload = new ExecutablePayload() {
            @Override
            public Map<String, Object> apply(CallContext input) {
                // Only the single-argument init(ServletConfig) overload is inspected; the
                // no-argument init gives null, which fails the instance check.
                Object arg = input.getArguments().length == 1 ?
                        input.argumentAt(0) : null;
                if (UntypedReference.isInstanceOf(arg, SERVLET_CONFIG)) {
                    // The config and context are reached through UntypedReference by property
                    // name, because the servlet classes are named only as strings here.
                    UntypedReference config = new UntypedReference(arg);
                    Object context = config.getProperty("servletContext");
                    UntypedReference servletContext = new UntypedReference(context);
                    Integer major = servletContext.getProperty("majorVersion", Integer.class);
                    Integer minor = servletContext.getProperty("minorVersion", Integer.class);
                    INSTANCE.set(major, minor);
                }
                return null;
            }
        };

        return ImmutableList.of(new HookSpec(SERVLET, "init", payload));
    }

    public static int getMajor() {
        return INSTANCE.major.get();
    }

    public static int getMinor() {
        return INSTANCE.minor.get();
    }
}
