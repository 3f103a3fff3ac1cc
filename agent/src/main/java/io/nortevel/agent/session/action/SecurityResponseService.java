/*
 * Looks up block or redirect actions for an IP address or a user property map and turns each into
 * a ResponseAction that can be applied to an HTTP request. Callers get an Actor from actorForIp or
 * actorForUser, call getApplicableAction, and then call applyTo on the result. Both actor kinds
 * read the querier from one shared AtomicReference on every lookup, so replaceActionQuerierWith
 * changes the source for all later lookups without any locking. The reference starts with
 * ActionQuerier.ActionQuerierNoop.INSTANCE. When a block or redirect action is found, applyTo
 * changes the response and reports a security event through the request's deferred event
 * submitter.
 */
package io.nortevel.agent.session.action;

import io.nortevel.agent.HookPoints;
import io.nortevel.agent.event.DeferredRequestEventSubmitter;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.net.InetAddresses;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Entry point for controlling {@link Action}-related side effects.
 */
public class SecurityResponseService {
    private final Logger logger = LoggerFactory.get(SecurityResponseService.class);
    
    /**
     * Shared by every actor this service creates. A reload can swap the querier while request
     * threads read it, and each lookup sees either the old querier or the new one.
     */
    private final AtomicReference<ActionQuerier> actionQuerier =
            new AtomicReference<>(ActionQuerier.ActionQuerierNoop.INSTANCE);

    public Actor actorForIp(String ip) {
        // The string is parsed in the IpActor constructor with InetAddresses.forString, which
        // throws IllegalArgumentException for anything that is not an IP literal. So a bad address
        // fails here, not at lookup time.
        return new IpActor(ip);
    }

    public Actor actorForUser(Map<String, String> userProperties) {
        // The map is stored as given and used later as the lookup key and as the reported user.
        return new UserActor(userProperties);
    }

    public void replaceActionQuerierWith(ActionQuerier repos) {
        ActionQuerier old = actionQuerier.get();
        // The log call reads repos.getNumberOfEntries() before the set, so a null argument throws
        // NullPointerException and the reference is never set to null.
        logger.info("Replace security responses. Previous size: %d, new size: %d",
                old.getNumberOfEntries(), repos.getNumberOfEntries());
        actionQuerier.set(repos);
    }

    public interface Actor {
        ResponseAction getApplicableAction();
    }

    public static class ResponseAction {
        /**
         * Result for "no action found". It is neither blocked nor redirecting, so applyTo leaves
         * the response alone and returns false.
         */
        private static final ResponseAction NONE = new ResponseAction();
        private static final Logger LOGGER = LoggerFactory.get(ResponseAction.class);

        private final boolean blocked;
        private final String redirectUrl;
        private final String reportEvent;
        private final Map<String, Object> reportEventProperties;

        private ResponseAction(String reportEvent, Map<String, Object> reportEventProperties,
                               String redirectUrl) {
            Preconditions.checkArgument(reportEvent != null);
            Preconditions.checkArgument(reportEventProperties != null);
            // blocked depends only on whether redirectUrl is null. An action built by this
            // constructor therefore either blocks or redirects, never neither: blockIp passes null
            // and gets blocked=true, while redirectIp with a non-null URL gets blocked=false.
            this.blocked = redirectUrl == null;
            this.redirectUrl = redirectUrl;
            // Prefixes the event type, so "block_ip" is reported as "sq.action.block_ip".
            this.reportEvent = String.format("sq.action.%s", reportEvent);
            this.reportEventProperties = reportEventProperties;
        }

        /**
         * Used only for NONE. Its null reportEvent is never read, because applyTo reports only
         * when blocked or redirected.
         */
        private ResponseAction() {
            blocked = false;
            redirectUrl = null;
            reportEvent = null;
            reportEventProperties = Collections.emptyMap();
        }

        static ResponseAction redirectIp(String id, String ip, String redirectUrl) {
            return new ResponseAction("redirect_ip",
                    eventProperties(id, "ip", ip), redirectUrl);
        }

        static ResponseAction blockIp(String id, String ip) {
            return new ResponseAction("block_ip",
                    eventProperties(id, "ip", ip), null);
        }

        static ResponseAction blockUser(String id, Map<String, String> user) {
            return new ResponseAction("block_user",
                    eventProperties(id, "user", user), null);
        }

        static ResponseAction redirectUser(String id, Map<String, String> user, String redirectUrl) {
            return new ResponseAction("redirect_user",
                    eventProperties(id, "user", user), redirectUrl);
        }

        private static Map<String, Object> eventProperties(String actionId, String key,
                                                           Object value) {
            return ImmutableMap.of("action_id", actionId,
                    "output", ImmutableMap.of(key, value));
        }

        /**
         * Returns true if action was applied
         */
        public boolean applyTo(HttpReqContext httpContext) {
            boolean redirected = redirectUrl != null;
            boolean isApplied = false;

            // The two branches are exclusive given the constructors. A block writes the blocked
            // response through the hook point, and a redirect sends a 303 to redirectUrl.
            if (blocked) {
                HookPoints.blockedByNortevel(httpContext.getResponse());
            } else if (redirected) {
                HttpActions.redirect(httpContext, redirectUrl, 303);
            }
            if(blocked || redirected) {
                // The submitter is looked up for this request. If it is absent, the response has
                // already been changed and only the report is lost.
                Optional<DeferredRequestEventSubmitter> submitter =
                        DeferredRequestEventSubmitterProducer.getOrCreate(httpContext.getRequest());
                if (submitter.isPresent()) {
                    submitter.get().reportSecurityAction(reportEvent, reportEventProperties);
                } else {
                    LOGGER.warn("Action response was to be reported, but there is no longer a session");
                }
                // True means the response was altered, whether or not the report was submitted.
                isApplied = true;
            }
            return isApplied;
        }
    }
    private class UserActor implements Actor {
        private final Map<String, String> userProperties;

        private UserActor(Map<String, String> userProperties) {
            this.userProperties = userProperties;
        }

        @Override
        public ResponseAction getApplicableAction() {
            // The querier is read at call time, so an actor created before a reload still sees the
            // actions installed by the reload.
            Optional<AbstractActionData> actionOpt = actionQuerier.get().lookupUser(userProperties);
            if(!actionOpt.isPresent()) {
                logger.debug("Found no action for %s", this);
                return ResponseAction.NONE;
            } else {
                logger.debug("Found action %s for %s", actionOpt.get(), this);
                return buildResponseAction(actionOpt.get());
            }
        }

        private ResponseAction buildResponseAction(AbstractActionData action) {
            // Only BlockActionData and RedirectActionData are mapped. Any other subtype throws
            // IllegalArgumentException to the caller of getApplicableAction.
            if (action instanceof BlockActionData) {
                return ResponseAction.blockUser(action.getId(), userProperties);
            } else if (action instanceof RedirectActionData) {
                RedirectActionData raction = (RedirectActionData) action;
                return ResponseAction.redirectUser(action.getId(), userProperties, raction.getUrl());
            } else {
                throw new IllegalArgumentException("Unexpected type of action: " + action);
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("userProperties", userProperties)
                    .toString();
        }
    }

    private class IpActor implements Actor {
        private final InetAddress ip;

        private IpActor(String ip) {
            this.ip = InetAddresses.forString(ip);
        }

        @Override
        public ResponseAction getApplicableAction() {
            // Same lookup flow as UserActor, but keyed by the parsed InetAddress.
            Optional<AbstractActionData> actionOpt = actionQuerier.get().lookupInetAddress(ip);
            if(!actionOpt.isPresent()) {
                logger.debug("Found no action for %s", this);
                return ResponseAction.NONE;
            } else {
                logger.debug("Found action %s for %s", actionOpt.get(), this);
                return buildResponseAction(actionOpt.get());
            }
        }

        private ResponseAction buildResponseAction(AbstractActionData action) {
            if (action instanceof BlockActionData) {
                // The address is rendered with toAddrString, so the report carries the canonical
                // text form; for example, "0:0:0:0:0:0:0:1" becomes "::1".
                return ResponseAction.blockIp(action.getId(), InetAddresses.toAddrString(ip));
            } else if (action instanceof RedirectActionData) {
                RedirectActionData raction = (RedirectActionData) action;
                return ResponseAction.redirectIp(action.getId(), InetAddresses.toAddrString(ip),
                        raction.getUrl());
            } else {
                throw new IllegalArgumentException("Unexpected type of action: " + action);
            }
        }

        @Override
        public String toString() {
            // Used by the debug logs above and shows the canonical address form.
            return MoreObjects.toStringHelper(this)
                    .add("ip", InetAddresses.toAddrString(ip))
                    .toString();
        }
    }
}
