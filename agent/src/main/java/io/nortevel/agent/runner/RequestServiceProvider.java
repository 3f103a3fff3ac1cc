/*
 * Static helpers that fetch per-request services from a request's application data, and that
 * record and read a whitelist match stored as a request attribute.
 */
package io.nortevel.agent.runner;

import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.performance.PerformanceServiceNoop;
import io.nortevel.agent.session.action.SecurityResponseService;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;

public class RequestServiceProvider {

    /**
     * The private constructor keeps the class from being instantiated, leaving only the static
     * methods.
     */
    private RequestServiceProvider() {
    }

    public static PerformanceService getPerformanceService(
            UntypedHttpServletRequest req) {

        PerformanceService service =
                req.getApplicationData("performanceService",
                        PerformanceService.class);
        // A missing performance service falls back to PerformanceServiceNoop.getInstance() instead
        // of null, unlike the whitelisting and response services, which are returned exactly as
        // fetched.
        return service != null ? service : PerformanceServiceNoop.getInstance();
    }

    public static WhitelistingService getWhitelistingService(
            UntypedHttpServletRequest req) {
        return req.getApplicationData("whitelistingService",
                WhitelistingService.class);
    }

    public static SecurityResponseService getResponseService(
            UntypedHttpServletRequest req) {
        return req.getApplicationData("securityResponseService",
                SecurityResponseService.class);
    }

    public static void setWhitelisted(UntypedHttpServletRequest req,
            String attributeValue) {
        // The same attribute name is read by getWhitelistedAttribute, so both must change
        // together.
        req.setAttribute("io.nortevel.agent.whitelist_match", attributeValue);
    }

    public static boolean isWhitelisted(UntypedHttpServletRequest req) {
        // A request counts as whitelisted whenever the attribute read back is non-null, whatever
        // value was stored.
        return getWhitelistedAttribute(req) != null;
    }

    public static String getWhitelistedAttribute(UntypedHttpServletRequest req) {
        return (String) req.getAttribute("io.nortevel.agent.whitelist_match");
    }
}
