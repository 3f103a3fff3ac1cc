/*
 * Runs when a request starts, looks up the response actor for the client IP, and lets that actor's
 * action act on the request context. It returns a "raise" status to the hook framework only when
 * the action reports that it applied a security response.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.session.action.ResponseService;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.http.RequestUtils;

import java.util.Map;

public class ResponsePayload implements ExecutablePayload {
    public static HookSpec createHookSpec() {
        return new HookSpec("io.nortevel.agent.HookPoints", "requestStart", new ResponsePayload(), -2147483647);
    }

    @Override
    public Map<String, Object> apply(CallContext input) {
        // Only the method-enter event carries the request to inspect, so exits are ignored.
        if (!input.isEnter()) {
            return NO_ACTION;
        }

        HttpReqContext reqContext = input.argumentAt(0, HttpReqContext.class);

        UntypedHttpServletRequest request = reqContext.getRequest();
        // The ResponseService is taken from per-application data, so an application that never
        // registered one gets no action.
        ResponseService responseService = request.getApplicationData("responseService", ResponseService.class);

        String ip = RequestUtils.ipForRequest(request);
        // Without a client IP there is no actor to look up.
        if (ip == null || responseService == null) {
            return NO_ACTION;
        }
        // applyTo returns true when it produced a response for this request; for example, an actor
        // whose action blocks the IP yields true, and this method then returns "raise".
        boolean hasSecResponse = responseService.
                actorForIp(ip).
                getApplicableAction().
                applyTo(reqContext);

        if (hasSecResponse) {
            return ImmutableMap.<String, Object>of("status", "raise");
        }

        return NO_ACTION;
    }
}
