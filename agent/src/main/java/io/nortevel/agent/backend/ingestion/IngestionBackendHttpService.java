/*
 * Routes each backend call to one of two places and turns every outcome into a BackendResponse
 * instead of an exception. The seven control calls are passed unchanged to the legacy service, or
 * answered with an IllegalStateException response when none was given. Signal calls go through
 * signal or batch, which post to the unauthenticated ingestion client with headers built for that
 * call. They return a StatusResponse with status true on success, or log a warning and wrap the
 * caught exception. Nothing is kept between calls, so the methods can be called in any order.
 */
package io.nortevel.agent.backend.ingestion;

import io.nortevel.agent.backend.AbstractRequestResponse;
import io.nortevel.agent.backend.ActionsPackResponse;
import io.nortevel.agent.backend.AgentMessage;
import io.nortevel.agent.backend.AppBeatRequest;
import io.nortevel.agent.backend.AppBeatResponse;
import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.backend.BatchRequest;
import io.nortevel.agent.backend.BundleRequest;
import io.nortevel.agent.backend.CommandsRequest;
import io.nortevel.agent.backend.CommandsResponse;
import io.nortevel.agent.backend.LoginRequest;
import io.nortevel.agent.backend.LoginResponse;
import io.nortevel.agent.backend.RulespackResponse;
import io.nortevel.agent.backend.StatusResponse;
import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.event.Event;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.io.nortevel.sasdk.backend.IngestionHttpClient;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Trace;
import io.nortevel.agent.runner.DeliveryStrategy;
import io.nortevel.agent.session.Session;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The backend when signals are on: the control calls (login, logout, bundle, commands, heartbeat,
 * rules and actions packs) go to the legacy service, while events, exceptions, traces and agent
 * messages are posted to ingestion as signals. Session calls authenticate with the session key,
 * session-less ones with the configured token. Every failure, an
 * {@code AuthenticationException} included, is returned as an error response.
 */
public class IngestionBackendHttpService implements BackendHttpService {

    private final Logger logger = LoggerFactory.get(getClass());

    /**
     * Null when only the session-less calls are made (the global exception reporter).
     */
    private final BackendHttpService legacy;
    /**
     * Carries no credentials of its own: each post passes its own authentication headers, from
     * sessionHeaders or apiKeyHeaders.
     */
    private final IngestionHttpClient.WithoutAuthentication ingestion;
    private final GlobalConfiguration config;

    /**
     * The legacy service may be null; the ingestion client and configuration are used as given.
     */
    public IngestionBackendHttpService(BackendHttpService legacyOrNull,
                                       IngestionHttpClient.WithoutAuthentication ingestion,
                                       GlobalConfiguration config) {
        this.legacy = legacyOrNull;
        this.ingestion = ingestion;
        this.config = config;
    }

    @Override
    public BackendResponse<LoginResponse> login(LoginRequest request, String token, String appName) {
        // Each control call uses the same pattern: with no legacy service, the caller gets an
        // error response naming the call, not a null or a thrown exception.
        return legacy != null ? legacy.login(request, token, appName)
                : IngestionBackendHttpService.<LoginResponse>noLegacy("login");
    }

    @Override
    public BackendResponse<StatusResponse> logout(Session session) {
        return legacy != null ? legacy.logout(session)
                : IngestionBackendHttpService.<StatusResponse>noLegacy("logout");
    }

    @Override
    public BackendResponse<StatusResponse> bundle(Session session, BundleRequest request) {
        return legacy != null ? legacy.bundle(session, request)
                : IngestionBackendHttpService.<StatusResponse>noLegacy("bundle");
    }

    @Override
    public BackendResponse<CommandsResponse> commands(Session session, CommandsRequest request) {
        return legacy != null ? legacy.commands(session, request)
                : IngestionBackendHttpService.<CommandsResponse>noLegacy("commands");
    }

    @Override
    public BackendResponse<AppBeatResponse> appBeat(Session session, AppBeatRequest request) {
        return legacy != null ? legacy.appBeat(session, request)
                : IngestionBackendHttpService.<AppBeatResponse>noLegacy("appBeat");
    }

    @Override
    public BackendResponse<RulespackResponse> rulespack(Session session) {
        return legacy != null ? legacy.rulespack(session)
                : IngestionBackendHttpService.<RulespackResponse>noLegacy("rulespack");
    }

    @Override
    public BackendResponse<ActionsPackResponse> actionsPack(Session session) {
        return legacy != null ? legacy.actionsPack(session)
                : IngestionBackendHttpService.<ActionsPackResponse>noLegacy("actionsPack");
    }

    @Override
    public BackendResponse<StatusResponse> nortevelException(Session session, ExceptionEvent exceptionEvent) {
        // Same signal as the session-less overload below, but authenticated with the session key
        // instead of the configured token.
        return signal(exceptionEvent, sessionHeaders(session));
    }

    @Override
    public BackendResponse<StatusResponse> nortevelException(ExceptionEvent exceptionEvent) {
        return signal(exceptionEvent, apiKeyHeaders());
    }

    @Override
    public BackendResponse<StatusResponse> requestRecord(Session session, RequestEvent requestEvent) {
        return signal(requestEvent, sessionHeaders(session));
    }

    /**
     * The events become one array of signals; a batch of metric samples gives one signal per
     * sample.
     */
    @Override
    public BackendResponse<StatusResponse> batch(Session session, BatchRequest payload) {
        // Metric samples are unpacked so each becomes its own signal. For example, a batch of a
        // request event and a metrics event holding 3 samples gives 4 signals.
        List<Object> signals = new ArrayList<Object>();
        for (Event event : payload.getBatch()) {
            if (event instanceof DeliveryStrategy.MetricSamplesIngestionEvent) {
                signals.addAll(((DeliveryStrategy.MetricSamplesIngestionEvent) event).metricSamples);
            } else {
                signals.add(event);
            }
        }
        // The whole batch is posted in one request, so a failure fails every signal in it; the log
        // gives the flattened count, 4 in the example above.
        try {
            ingestion.reportBatch(signals, sessionHeaders(session));
            return success();
        } catch (Exception e) {
            logger.warn(e, "Posting a batch of %d signals to ingestion failed", signals.size());
            return new BackendResponse<StatusResponse>(e);
        }
    }

    @Override
    public BackendResponse<StatusResponse> agentMessage(AgentMessage msg) {
        return signal(msg, apiKeyHeaders());
    }

    @Override
    public BackendResponse<StatusResponse> reportTrace(Session session, Trace trace) {
        return signal(trace, sessionHeaders(session));
    }

    /**
     * The authentication headers are built by the caller before this try, so only failures in
     * posting are turned into error responses here.
     */
    private BackendResponse<StatusResponse> signal(Object signal, Map<String, String> authHeaders) {
        try {
            ingestion.reportSignal(signal, authHeaders);
            return success();
        } catch (Exception e) {
            // The log names the signal's class, such as ExceptionEvent or Trace, since the same
            // path serves every signal kind.
            logger.warn(e, "Posting %s to ingestion failed", signal.getClass().getSimpleName());
            return new BackendResponse<StatusResponse>(e);
        }
    }

    /**
     * A fresh response for each call, with status set to true, in the shape the legacy service
     * returns.
     */
    private static BackendResponse<StatusResponse> success() {
        StatusResponse response = new StatusResponse();
        response.status = true;
        return new BackendResponse<StatusResponse>(response);
    }

    /**
     * Generic so that each control call can return its own response type while sharing one error
     * message.
     */
    private static <T extends AbstractRequestResponse> BackendResponse<T> noLegacy(String call) {
        return new BackendResponse<T>(
                new IllegalStateException("No control backend to send " + call + " to"));
    }

    private static Map<String, String> sessionHeaders(Session session) {
        // Uses the session's id as the key; the session must not be null.
        return ImmutableMap.of("X-Session-Key", session.getSessionId());
    }

    /**
     * The configured token, and the app name with an organisation token, as for login.
     */
    private Map<String, String> apiKeyHeaders() {
        // The app name is added only with an organisation token and a non-null app name; in every
        // other case the token is sent alone.
        if (config.isOrgToken() && config.getAppName() != null) {
            return ImmutableMap.of("X-Api-Key", config.getToken(), "X-App-Name", config.getAppName());
        }
        return ImmutableMap.of("X-Api-Key", config.getToken());
    }
}
