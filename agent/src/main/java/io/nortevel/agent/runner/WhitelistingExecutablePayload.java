/*
 * Runs at the start of each request and passes the request to the WhitelistingService registered
 * for it. It never changes the hooked call: every path returns NO_ACTION. The private constructor
 * means HOOK_SPEC holds the only instance created here.
 */
package io.nortevel.agent.runner;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Map;

public class WhitelistingExecutablePayload implements ExecutablePayload {
    private final Logger logger = LoggerFactory.get(this.getClass());

    /**
     * Ties this payload to the requestStart hook with priority Integer.MIN_VALUE.
     */
    public static HookSpec HOOK_SPEC = new HookSpec("io.nortevel.agent.HookPoints", "requestStart", new WhitelistingExecutablePayload(), Integer.MIN_VALUE);

    private WhitelistingExecutablePayload() {
    }

    @Override
    public Map<String, Object> apply(CallContext input) {

        // Exit callbacks are ignored, so a request is checked at most once, on entry.
        if (!input.isEnter()) {
            return NO_ACTION;
        }

        // The hook's first argument is expected to be the request context.
        HttpReqContext reqContext = input.argumentAt(0, HttpReqContext.class);

        WhitelistingService whitelistingService =
                RequestServiceProvider.getWhitelistingService(reqContext.getRequest());

        if (whitelistingService == null) {
            logger.warn("Whitelisting service not available");
            return NO_ACTION;
        }

        whitelistingService.process(reqContext.getRequest());
        return NO_ACTION;
    }
}
