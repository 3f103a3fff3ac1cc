package io.nortevel.agent.session.action;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.runner.RequestServiceProvider;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.Map;

/**
 * On entry to HookPoints.requestStart, right after the whitelisting hook, applies the security
 * action that the application's {@link SecurityResponseService} holds for the client IP.
 */
public final class SecurityResponsePayload implements ExecutablePayload {

    private SecurityResponsePayload() {
    }

    public static HookSpec createHookSpec() {
        return new HookSpec("io.nortevel.agent.HookPoints", "requestStart",
                new SecurityResponsePayload(), HookSpec.ORDER_MIN + 1);
    }

    @Override
    public Map<String, Object> apply(CallContext input) {
        if (!input.isEnter()) {
            return NO_ACTION;
        }

        // requestStart's first argument is the request context.
        HttpReqContext reqContext = input.argumentAt(0, HttpReqContext.class);
        UntypedHttpServletRequest request = reqContext.getRequest();
        SecurityResponseService responseService = RequestServiceProvider.getResponseService(request);

        String ip = request.getIP();
        // Without a client IP or a registered response service, nothing is applied.
        if (ip == null || responseService == null) {
            return NO_ACTION;
        }
        boolean hasSecResponse = responseService
                .actorForIp(ip)
                .getApplicableAction()
                .applyTo(reqContext);

        // "raise" is returned only when the action produced a response.
        if (hasSecResponse) {
            return ImmutableMap.<String, Object>of("status", "raise");
        }
        return NO_ACTION;
    }
}
