/*
 * Base for XXE checks. It reads a consult_body flag from the rule's first data value and offers a
 * body-based check shared by subclasses. A system id counts as coming from the request when it
 * appears in the stored body, or when its base id was marked earlier in the same request. Each
 * accepted id is expanded, added to a per-request marked set, and passed with the body to the
 * parent's pre-call logic.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.base.Supplier;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class XXECallback extends JsCallback {
    /**
     * Matches everything before the first colon, provided at least one character precedes it:
     * "ftp" in "ftp:/x"; a string with no colon or a leading colon has no match.
     */
    protected static final Pattern SCHEME_PATTERN = Pattern.compile("\\A[^:]+(?=:)");
    protected final boolean consultBody;
    private static final String POISONED_IDS_KEY = "nortevel.poisoned_system_ids";

    public XXECallback(Rule rule, Map<String, Object> callbackDefinition) {
        super(rule, callbackDefinition);

        // Throws BadCallbackDefinition when the first value is not a map or consult_body is not a
        // Boolean; an absent consult_body means false.
        Map dataParams = getDataParameters(rule);

        Object consultBodyValue = dataParams.get("consult_body");
        if (consultBodyValue == null) {
            consultBody = false;
        } else if (consultBodyValue instanceof Boolean) {
            consultBody = (boolean) consultBodyValue;
        } else {
            throw new BadCallbackDefinition("Expected a list on data['consult_body'] to be a boolean");
        }
    }

    protected static final Map getDataParameters(Rule rule) {
        List<?> values = extractNonEmptyValuesList(rule);
        Object o = values.get(0);
        if (o instanceof Map) {
            return (Map) o;
        }
        throw new BadCallbackDefinition("Expected data > values[0] to be a map");
    }

    protected static String extractProtocolFromURI(String expandedId) {
        final Matcher matcher = SCHEME_PATTERN.matcher(expandedId);
        // Example: "dir/file.dtd" has no scheme, so it is treated as "file".
        return matcher.find() ? matcher.group(0) : "file";
    }

    protected final Map<String, Object> doWithBodyConsultation(RuleExecutionContext executionCtx, CallContext cc,
            SimplifiedBindingAccessorsStore store, String baseSystemId, final String systemId,
            Supplier<String> expandedSystemIdSupplier) {
        HttpReqContext requestContext = executionCtx.getRequestContext();
        String storedBody = requestContext.getStoredBody();
        if (storedBody == null) {
            logger.debug("No body intercepted, skipping callback");
            return NO_ACTION;
        }
        // The set is fetched lazily; it stays null when the id is found directly in the body and
        // is fetched later for marking.
        Set<String> poisonedIds = null;
        // This is a plain substring test, so the id must appear verbatim in the body.
        if (!storedBody.contains(systemId)) {
            logger.debug("String '%s' not found in body", systemId);
            if (baseSystemId == null) {
                logger.debug("Additionally, base system id not available. Skipping");
                return NO_ACTION;
            }
            poisonedIds = getPoisonedIds(requestContext);
            // This lets nested entities be traced: once an id from the body is expanded and
            // marked, an entity resolved against that expanded URL as its base passes here.
            if (poisonedIds.contains(baseSystemId)) {
                logger.debug("But base system id '%s' is poisoned. Continuing", baseSystemId);
            } else {
                logger.debug("Base system id '%s' also doesn't come (maybe indirectly) from the body",
                        baseSystemId);
                return NO_ACTION;
            }
        } else {
            logger.debug("String '%s' WAS found in body", systemId);
        }
        String expandedSystemId = expandedSystemIdSupplier.get();
        if (poisonedIds == null) {
            poisonedIds = getPoisonedIds(requestContext);
        }
        logger.debug("Marking system id '%s' as poisoned", expandedSystemId);
        poisonedIds.add(expandedSystemId);

        // The parent sees the expanded id at index 0 and the full stored body at index 1.
        CallContext.Enter fakeEnter = new CallContext.Enter(cc.getThis(),
                cc.getMethod(),
                new Object[]{expandedSystemId, storedBody});
        logger.debug("Entering JS func with systemId '%s'", fakeEnter.argumentAt(0));
        return super.doPre(executionCtx, fakeEnter, store);
    }

    private Set<String> getPoisonedIds(HttpReqContext requestContext) {
        // If another thread stores a set first, propPutIfAbsent returns it and that set is used,
        // so every caller in a request shares one concurrent set.
        Set<String> poisonedIds = (Set<String>) requestContext.propGet(POISONED_IDS_KEY);
        if (poisonedIds == null) {
            poisonedIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            Set<String> current = (Set<String>) requestContext.propPutIfAbsent(
                    POISONED_IDS_KEY, poisonedIds);
            if (current != null) {
                poisonedIds = current;
            }
        }
        return poisonedIds;
    }
}
