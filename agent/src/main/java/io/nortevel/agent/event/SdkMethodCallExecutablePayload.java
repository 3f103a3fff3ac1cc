/*
 * Hooks the SDK entry class's identify and track methods. On entry to a call made from a monitored
 * request's thread, the call is parsed into an SdkMethodCall, queued on that request's deferred
 * event submitter, and its user identity is checked against the security response service. The map
 * returned from apply tells the instrumentation what to do with the call: no action, "raise", or
 * "override" with true as the new return value. Each hooked method gets its own payload instance,
 * which keeps the method name used to parse the arguments.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.runner.RequestServiceProvider;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.agent.session.action.SecurityResponseService;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.List;
import java.util.Map;

public final class SdkMethodCallExecutablePayload implements ExecutablePayload {
    private static final String SDK_ROOT_CLASS = "io.nortevel.agent.sdk.Nortevel";

    private final Logger logger = LoggerFactory.get(getClass());

    private final Framework framework;
    private final String methodName;

    private SdkMethodCallExecutablePayload(Framework framework, String methodName) {
        this.framework = framework;
        this.methodName = methodName;
    }

    /**
     * The hooks on the SDK's identify and track methods.
     */
    public static List<HookSpec> createHookSpecs(Framework framework) {
        return ImmutableList.of(createIdentifyHookSpec(framework), createTrackHookSpec(framework));
    }

    public static HookSpec createIdentifyHookSpec(Framework framework) {
        return hookSpecForMethod(framework, "identify");
    }


    public static HookSpec createTrackHookSpec(Framework framework) {
        return hookSpecForMethod(framework, "track");
    }

    private static HookSpec hookSpecForMethod(Framework framework, String method) {
        return new HookSpec(SDK_ROOT_CLASS, method,
                new SdkMethodCallExecutablePayload(framework, method));
    }

    @Override
    public Map<String, Object> apply(CallContext input) {
        // Only method entry is handled; exit events get no action.
        if (!input.isEnter()) {
            return NO_ACTION;
        }

        HttpReqContext currentReqContext = framework.getCurrentReqContext();
        if (currentReqContext == null) {
            logger.warn("Called %s from a thread without an associated request of a monitored application",
                    input.getMethod());
            return NO_ACTION;
        }

        UntypedHttpServletRequest request = currentReqContext.getRequest();

        // Without a submitter there is no active session, so the call is dropped before its
        // arguments are parsed.
        Optional<DeferredRequestEventSubmitter> submitter = DeferredRequestEventSubmitterProducer.getOrCreate(request);
        if (!submitter.isPresent()) {
            logger.info("Call to %s with no effect because there is no session active", input.getMethod());
            return NO_ACTION;
        }

        SdkMethodCall sdkMethodCall = SdkMethodCall.createSdkMethodCall(methodName, input.getArguments());
        submitter.get().addSdkMethodCall(sdkMethodCall);

        // Invalid calls, and Track calls without identifiers, return an empty map rather than
        // null, so the security check still runs, with an empty identity.
        Map<String, String> userIdentity = (Map<String, String>) sdkMethodCall.getUserIdentity();
        if (userIdentity != null) {
            SecurityResponseService securityResponseService =
                    RequestServiceProvider.getResponseService(request);
            if (securityResponseService == null) {
                logger.warn("response service not available");
            } else {
                // When the action chosen for this user applies to the current request, "raise" is
                // returned instead of the override below.
                boolean hasSecResponse = securityResponseService.actorForUser(userIdentity).getApplicableAction().applyTo(currentReqContext);
                if (hasSecResponse) {
                    return ImmutableMap.of("status", "raise");
                }
            }
        }



        // Otherwise the instrumentation is asked to override the SDK method's return value with
        // true.
        return ImmutableMap.of("status", "override", "new_return_value", true);
    }
}
