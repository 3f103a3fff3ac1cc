package io.nortevel.agent.backend;

import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Trace;
import io.nortevel.agent.session.Session;

/**
 * The calls the agent makes to the Nortevel backend. Each returns a {@link BackendResponse},
 * which is either the response or the error; none throws for a failed call.
 */
public interface BackendHttpService {

    /**
     * Opens a session with the token; appName is null unless the token is an organisation token.
     */
    BackendResponse<LoginResponse> login(LoginRequest request, String token, String appName);

    BackendResponse<StatusResponse> logout(Session session);

    BackendResponse<StatusResponse> bundle(Session session, BundleRequest request);

    BackendResponse<CommandsResponse> commands(Session session, CommandsRequest request);

    BackendResponse<StatusResponse> nortevelException(Session session, ExceptionEvent exceptionEvent);

    /**
     * Reports an exception without a session, authenticated by the configured token.
     */
    BackendResponse<StatusResponse> nortevelException(ExceptionEvent exceptionEvent);

    BackendResponse<StatusResponse> requestRecord(Session session, RequestEvent requestEvent);

    BackendResponse<StatusResponse> batch(Session session, BatchRequest payload);

    BackendResponse<AppBeatResponse> appBeat(Session session, AppBeatRequest request);

    BackendResponse<RulespackResponse> rulespack(Session session);

    BackendResponse<ActionsPackResponse> actionsPack(Session session);

    /**
     * Sends a message without a session, authenticated by the configured token.
     */
    BackendResponse<StatusResponse> agentMessage(AgentMessage msg);

    BackendResponse<StatusResponse> reportTrace(Session session, Trace trace);
}
