package io.nortevel.agent.event;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.runner.NortevelQueues;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Collects the events of one request and hands them to the queues in a single maybeSubmitToQueue
 * call.
 */
public class DeferredRequestEventSubmitter {

    private static final Logger logger = LoggerFactory.get(DeferredRequestEventSubmitter.class);
    private static final int LAZY_LIST_DEFAULT_CAPACITY = 2;
    private static final String RESERVED_EVENT_PREFIX = "sq.";

    private final NortevelQueues queues;
    private final String rulesPackId;

    /**
     * Flag indicating if signals are used. If signals are used, observations are
     * always submitted directly to the queue.
     */
    private final boolean useSignals;

    private List<Attack> attacks;
    private List<NortevelException> nortevelExceptions;
    private List<MetricObservation> observations;
    private List<SdkMethodCall> sdkMethodCalls;
    private boolean createRequestRecord;

    /**
     * Identification from the last identify() call. This is also used in the track() calls
     * belonging to the same request, if no identification built into the event (through the 'user' key)
     * is already present.
     */
    private Map<String, ?> lastIdentifyUserIdentity;

    /**
     * Do not call; leaves the queue and the event lists unset.
     */
    @Deprecated
    protected DeferredRequestEventSubmitter() {
        this.queues = null;
        this.rulesPackId = null;
        this.useSignals = false;
    }

    public DeferredRequestEventSubmitter(NortevelQueues queues, String rulesPackId, boolean useSignals) {
        // Lists start as shared empty immutable lists. addOrCreateLazyList swaps in a mutable list
        // on the first add, so requests without events allocate nothing.
        this.attacks = ImmutableList.of();
        this.nortevelExceptions = ImmutableList.of();
        this.observations = ImmutableList.of();
        this.sdkMethodCalls = ImmutableList.of();
        this.queues = queues;
        this.rulesPackId = rulesPackId;
        this.useSignals = useSignals;
    }

    public void maybeSubmitToQueue(HttpReqContext reqContext) {
        // Only attacks, exceptions, track, login and signup calls, and security actions set
        // createRequestRecord. Observations and identify calls alone never produce a request
        // record.
        if (createRequestRecord) {
            // Give any legacy track event the identification that applies to the whole request
            if (lastIdentifyUserIdentity != null) {
                // We wouldn't have an identify() call otherwise

                for (SdkMethodCall item : sdkMethodCalls) {
                    // The last identify applies whatever the order, so a track added before the
                    // identify also gets it.
                    if (item instanceof SdkMethodCall.Track && !item.hasUserIdentity()) {
                        // Override the identity with the last identity specified through an identify call, if necessary.
                        ((SdkMethodCall.Track) item).overrideUserIdentity(lastIdentifyUserIdentity);
                    }
                }
            }

            RequestEvent reqEvent = new RequestEvent(reqContext, rulesPackId,
                    attacks, nortevelExceptions, observations, sdkMethodCalls);
            queues.putEvent(reqEvent);
        }

        // With signals on, observations are queued directly even when they are also inside the
        // request record. Without signals they go directly only when there is no record.
        if (!observations.isEmpty()) {
            // Observations go to the queue directly when signals are used
            // or when no request record was created to carry them
            if (useSignals || !createRequestRecord) {
                queues.putObservations(observations);
            }
        }
    }

    public void addAttack(Attack attack) {
        attacks = addOrCreateLazyList(attacks, attack);
        createRequestRecord = true;
    }

    public void addNortevelException(NortevelException exception) {
        nortevelExceptions = addOrCreateLazyList(nortevelExceptions, exception);
        createRequestRecord = true;
    }

    public void addMetricObservation(MetricObservation metricObservation) {
        observations = addOrCreateLazyList(observations, metricObservation);
    }

    public void addSdkMethodCall(SdkMethodCall sdkMethodCall) {
        // Validate event name for track calls
        if (sdkMethodCall instanceof SdkMethodCall.Track) {
            SdkMethodCall.Track trackCall = (SdkMethodCall.Track) sdkMethodCall;

            // getEventId must not be null here. A reserved name such as "sq.login" is dropped: it
            // is not stored and does not force a request record.
            if (trackCall.getEventId().startsWith(RESERVED_EVENT_PREFIX)) {
                // Log a message only, but ignore the track call
                logger.warn(
                        "Event names starting with '%s' are reserved, event: '%s' has been ignored",
                        RESERVED_EVENT_PREFIX, trackCall.getEventId());
                return;
            }

            createRequestRecord = true;
        } else if (sdkMethodCall instanceof SdkMethodCall.Identify) {
            // An identify is stored in sdkMethodCalls but does not force a request record. A later
            // identify replaces the identity given to tracks.
            if (!sdkMethodCall.hasUserIdentity()) {
                logger.warn("Ignoring SDK method call without user identification");
                return;
            }
            lastIdentifyUserIdentity = sdkMethodCall.getUserIdentity();
        } else if (sdkMethodCall instanceof SdkMethodCall.Login || sdkMethodCall instanceof SdkMethodCall.Signup) {
            createRequestRecord = true;
        } else {
            logger.warn("Ignoring unknown or invalid SDK method call: %s", sdkMethodCall);
            return;
        }

        doAddSdkMethodCall(sdkMethodCall);
    }

    public void reportSecurityAction(String event, Map<String,?> properties) {
        // Unlike addSdkMethodCall, this path skips the reserved "sq." check, so security actions
        // may use that prefix.
        Preconditions.checkArgument(event != null);
        Preconditions.checkArgument(properties != null);

        createRequestRecord = true;

        // No user identity here
        doAddSdkMethodCall(new SdkMethodCall.Track(event, properties, null, new Date()));
    }

    private void doAddSdkMethodCall(SdkMethodCall sdkMethodCall) {
        logger.debug("Adding SDK method call: %s", sdkMethodCall);
        sdkMethodCalls = addOrCreateLazyList(sdkMethodCalls, sdkMethodCall);
    }

    public List<Attack> getAttacks() {
        return attacks;
    }

    public List<NortevelException> getNortevelExceptions() {
        return nortevelExceptions;
    }

    public List<MetricObservation> getObservations() {
        return observations;
    }

    public List<SdkMethodCall> getSdkMethodCalls() {
        return sdkMethodCalls;
    }

    /**
     * Adds the item to the list. An empty list (possibly immutable) is first
     * replaced by a new mutable list; otherwise the passed list is mutated.
     *
     * @param list the current list, empty or previously created by this method
     * @param item the item to add
     * @param <T> the generic list type
     * @return the list containing the added item
     */
    private static <T> List<T> addOrCreateLazyList(List<T> list, T item) {
        List<T> result = list;
        // Only an empty list is replaced, so callers must pass an empty list or one this method
        // returned; adding to a non-empty immutable list would throw. The getters hand out these
        // same lists.
        if (list.isEmpty()) {
            result = Lists.newArrayListWithCapacity(LAZY_LIST_DEFAULT_CAPACITY);
        }
        result.add(item);
        return result;
    }
}
