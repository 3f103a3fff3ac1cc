/*
 * Holds one backend session of the agent: its id, feature flags, server and local rule sets, and
 * the command results waiting to be reported. Services are not passed to the constructor. A
 * SessionValuesInjector sets them into the @SessionInject fields, so injection must happen before
 * heartBeat, logout or getRuleSet are used. Each heartBeat sends the pending command results and
 * metrics, and sends the dependency bundle again when the set changed. It then runs the commands
 * the backend returned and keeps their results for the next beat. Server rules are validated
 * lazily by getRuleSet and cached until updateServerRules replaces them, and pack id changes are
 * announced to property change listeners.
 */
package io.nortevel.agent.session;

import io.nortevel.agent.Application;
import io.nortevel.agent.backend.AppBeatRequest;
import io.nortevel.agent.backend.AppBeatResponse;
import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.backend.BatchRequest;
import io.nortevel.agent.backend.BundleRequest;
import io.nortevel.agent.backend.StatusResponse;
import io.nortevel.agent.event.Event;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.instrumentation.InstrumentationService;
import io.nortevel.agent.metric.MetricsService;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.rule.RuleSignatureVerificationCheckedException;
import io.nortevel.agent.session.command.Command;
import io.nortevel.agent.session.command.CommandExecutionException;
import io.nortevel.agent.session.dependency.DependencyService;
import io.nortevel.agent.session.dependency.DependencySet;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session  {

    private final Logger logger = LoggerFactory.get(getClass());

    private final String sessionId;

    private final Features.Holder featuresHolder;

    /**
     * Rules as received, kept only until getRuleSet derives validServerRules from them. The field
     * is null afterwards until updateServerRules supplies a new set.
     */
    private RuleSet serverRules;

    /**
     * Cached result of validation; null means the next getRuleSet must rebuild it.
     */
    private RuleSet validServerRules;

    /**
     * Changed only through setPackId, so every change reaches the listeners.
     */
    private String packId;

    private final RuleSet localRules;

    private final InvalidRuleReporter invalidRuleReporter = new InvalidRuleReporter();

    /**
     * Notifies listeners, such as the rule execution context supplier in SessionContext, when
     * packId changes.
     */
    private PropertyChangeSupport propChange = new PropertyChangeSupport(this);

    /**
     * Injected from the context's getSessionValuesInjector, which returns the context itself; each
     * command is injected through it before it runs.
     */
    @SessionInject
    public SessionValuesInjector sessionValuesInjector;

    @SessionInject
    public Application application;

    @SessionInject
    public BackendHttpService backendHttpService;

    @SessionInject
    public InstrumentationService instrumentationService;

    @SessionInject
    public MetricsService metricsService;

    /**
     * Consulted on the first getRuleSet after a rules change; true keeps only rules that pass
     * signature verification.
     */
    @SessionInject
    public Predicate<Void> validateSignatures;

    @SessionInject
    public DependencyService dependencyService;

    /* Results of the last executed commands, keyed by command uuid */
    private Map<String, CommandResult> lastCommandsResults;

    /* Last dependency set successfully sent to the backend */
    private DependencySet lastDependencySet;

    /**
     * Every argument is required: a null makes checkArgument throw IllegalArgumentException. The
     * pack id is taken from the initial server rules, so it is known before any validation.
     */
    public Session(String sessionId, Features.Holder featuresHolder,
            RuleSet serverRules, RuleSet localRules) {
        Preconditions.checkArgument(sessionId != null);
        this.sessionId = sessionId;
        Preconditions.checkArgument(featuresHolder != null);
        this.featuresHolder = featuresHolder;
        Preconditions.checkArgument(serverRules != null);
        this.serverRules = serverRules;
        Preconditions.checkArgument(localRules != null);
        this.localRules = localRules;
        packId = this.serverRules.getPackId();
    }

    /**
     * Responsible for command result building (sent back in appBeat).
     */
    public void processCommands(List<Command> commands) {
        Preconditions.checkArgument(commands != null);
        ImmutableMap.Builder<String, CommandResult> commandResultsBuilder
                = ImmutableMap.builder();

        // Commands run in list order, and each is injected first because its service fields are
        // unset until then. A CommandExecutionException becomes an error result holding its
        // message. Any other exception escapes, and the results built so far in this call are
        // dropped.
        for (Command c : commands) {
            sessionValuesInjector.injectInto(c);
            CommandResult result;
            try {
                Object ret = c.execute();
                logger.info("Command %s was successful. Result was %s", c, ret);
                result = new CommandResult.CommandSuccess(ret);
            } catch (CommandExecutionException e) {
                logger.warn(e, "Command %s failed", c);
                result = new CommandResult.CommandError(e.getMessage());
                // read timeouts are not reported to the backend as exceptions
                if (!isReadTimeoutException(e)) {
                    postException(ExceptionEvent.fromException(e));
                }
            }

            // commands without uuid share a placeholder key
            String uuid = c.getUuid();
            if (uuid == null) {
                uuid = "(command with null uuid)";
            }
            // ImmutableMap.Builder rejects repeated keys when build() runs. Two commands with the
            // same uuid, or two without one, make build throw IllegalArgumentException.
            commandResultsBuilder.put(uuid, result);
        }

        ImmutableMap<String, CommandResult> results = commandResultsBuilder.build();
        // Results that were not yet sent by a beat or taken at logout are replaced here, not
        // merged.
        if(lastCommandsResults != null) {
            logger.warn("Clobbering lastCommandsResults. Current: %s, new: %s",
                     lastCommandsResults, results);
        }
        lastCommandsResults = results;
    }

    /**
     * Looks only at the direct cause. Without a cause, or when the cause's message is null, the
     * answer is false.
     */
    private boolean isReadTimeoutException(CommandExecutionException cee) {
        Throwable cause = cee.getCause();
        if (cause == null) {
            return false;
        }
        String message = cause.getMessage();
        return message != null && message.startsWith("Read timed out");
    }

    /**
     * Removes the results not sent yet and answers them, null if none: at a logout they are
     * handed to the next session.
     */
    public Map<String, CommandResult> takeCommandResults() {
        Map<String, CommandResult> results = lastCommandsResults;
        lastCommandsResults = null;
        return results;
    }

    /**
     * Adds results to those that go with the next beat.
     */
    public void addCommandResults(Map<String, CommandResult> results) {
        // Copies the incoming map first and then lays the pending results over it, so on a shared
        // uuid the result already held wins.
        Map<String, CommandResult> all = new HashMap<>(results);
        if (lastCommandsResults != null) {
            all.putAll(lastCommandsResults);
        }
        lastCommandsResults = all;
    }

    public void logout() {
        logger.info("Calling logout for application %s", application);
        backendHttpService.logout(this);
        logger.info("Performing deinstrumentation for app %s", application);
        instrumentationService.deinstrument(application);
    }

    public void updateServerRules(RuleSet newServerRules) {
        if (logger.isDebug()) {
            for (Rule rule : newServerRules.getRules()) {
                logger.debug("session rules update : %s", rule.name);
            }
        }
        // The pack id is switched before the rules, so listeners are told before the new set is in
        // place. Clearing validServerRules makes the next getRuleSet validate newServerRules.
        setPackId(newServerRules.getPackId());
        // invalidate cached valid rules
        serverRules = newServerRules;
        validServerRules = null;
    }

    private void setPackId(String newPackId) {
        // Equal ids fire nothing, including two nulls.
        if (Objects.equal(newPackId, packId)) {
            return;
        }

        String oldPackId = packId;
        // Listeners run before the field changes, so code reading packId during notification still
        // sees the old value.
        propChange.firePropertyChange("packId", oldPackId, newPackId);
        packId = newPackId;
    }

    public String getPackId() {
        return packId;
    }

    public void heartBeat() {
        AppBeatRequest req = new AppBeatRequest();
        // Pending results move into the request and the field is cleared. Results of the commands
        // run at the end of this beat are then held for the next one.
        req.commandResults = lastCommandsResults;
        lastCommandsResults = null;

        // With the signals feature on, this beat takes no samples from the metrics service.
        if (!featuresHolder.getFeatures().useSignals) {
            req.metrics = metricsService.moveSamples(false,
                    System.currentTimeMillis());
        }

        DependencySet dependencySet = dependencyService.getDependencySet();
        // The comparison is by reference, so a new DependencySet object counts as a change even if
        // its content is equal. lastDependencySet moves only when the bundle call succeeds, so a
        // failed bundle is sent again on the next beat.
        if (lastDependencySet != dependencySet) {
            logger.info("dependency change detected, sending bundle");
            BackendResponse<StatusResponse> response = backendHttpService
                    .bundle(this, BundleRequest.from(dependencySet));
            if (!response.isError()) {
                lastDependencySet = dependencySet;
            }
        }

        BackendResponse<AppBeatResponse> resp = backendHttpService.appBeat(this, req);

        // On failure no commands are run, and the results already moved into req are not put back
        // into the session.
        if (resp.isError()) {
            logger.warn(resp.fetchError(), "appBeat backend call failed");
            return;
        }

        AppBeatResponse response = resp.getResponse();
        // Results of these commands are held in lastCommandsResults and go out with the next beat.
        processCommands(response.getCommands());
    }

    public RuleSet getRuleSet() {
        // Fails with IllegalStateException when injection has not set the predicate.
        Preconditions.checkState(validateSignatures != null, "validateSignatures not set");
        // Validation runs once per server rule set. The first call fills validServerRules, and
        // later calls reuse it until updateServerRules clears it.
        if (validServerRules == null) {
            if (validateSignatures.apply(null)) {
                // Rules failing signature verification are left out, and each one is reported
                // through invalidRuleReporter.
                validServerRules = serverRules.validSubset(invalidRuleReporter);
            } else {
                Preconditions.checkState(serverRules != null);
                validServerRules = serverRules;
            }
            // avoid keeping validated rule source
            serverRules = null;
        }
        // Builds a new RuleSet on each call. Local rules come before the valid server rules in
        // iteration, and the pack id is taken from the server set.
        return new RuleSet(validServerRules.getPackId(),
                Iterables.concat(localRules.getRules(), validServerRules.getRules())
        );
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isRequestCompression() {
        return featuresHolder.getFeatures().requestCompression;
    }

    public void postRequestRecord(RequestEvent requestEvent){
        backendHttpService.requestRecord(this, requestEvent);
    }

    public void postException(ExceptionEvent event) {
        backendHttpService.nortevelException(this, event);
    }

    public void postBatch(Iterable<Event> currentBatch) {
        backendHttpService.batch(this, new BatchRequest(currentBatch));
    }

    /**
     * Sets the last dependency set known to the backend.
     */
    public void setLastDependencySet(DependencySet dependencySet) {
        // Marks a set as already known to the backend. The next heartBeat skips the bundle while
        // the dependency service returns that same object.
        lastDependencySet = dependencySet;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propChange.addPropertyChangeListener(listener);
    }

    /**
     * Called for each rule whose signature check fails inside validSubset. It posts an exception
     * event tagged with the rule name and the session's pack id at that moment, and returns null
     * as a Void function must.
     */
    private final class InvalidRuleReporter implements
            Function<RuleSignatureVerificationCheckedException, Void> {
        @Override
        public Void apply(RuleSignatureVerificationCheckedException ex) {
            // reports the current packId of the session
            ExceptionEvent event = ExceptionEvent.builder(ex)
                    .rule(ex.getRule().name, packId)
                    .build();
            postException(event);
            return null;
        }
    }

}
