/*
 * Sends each backend call to one of two services, a legacy one and an ingestion one. The choice is
 * kept in a single volatile field. It starts on the legacy service and is replaced on each feature
 * update, so later calls go to whichever service the newest features select.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Trace;
import io.nortevel.agent.session.Features;
import io.nortevel.agent.session.Session;

public class SwitchingBackendHttpService implements BackendHttpService, Features.FeaturesAware {

    /**
     * Volatile so that a switch made by featuresUpdate on one thread is seen by calls on other
     * threads; each call reads the field once, so a call that is already running stays on the
     * service it started with.
     */
    private volatile BackendHttpService activeService;
    private final BackendHttpService legacyService;
    private final BackendHttpService ingestionService;

    public SwitchingBackendHttpService(BackendHttpService legacyService, BackendHttpService ingestionService) {
        this.legacyService = legacyService;
        this.ingestionService = ingestionService;
        // Until the first feature update, every call, login included, goes to the legacy service.
        this.activeService = legacyService;
    }

    @Override
    public BackendResponse<LoginResponse> login(LoginRequest request, String token, String appName) {
        return activeService.login(request, token, appName);
    }

    @Override
    public BackendResponse<StatusResponse> logout(Session session) {
        return activeService.logout(session);
    }

    @Override
    public BackendResponse<StatusResponse> bundle(Session session, BundleRequest request) {
        return activeService.bundle(session, request);
    }

    @Override
    public BackendResponse<CommandsResponse> commands(Session session, CommandsRequest request) {
        return activeService.commands(session, request);
    }

    @Override
    public BackendResponse<StatusResponse> nortevelException(Session session, ExceptionEvent exceptionEvent) {
        return activeService.nortevelException(session, exceptionEvent);
    }

    @Override
    public BackendResponse<StatusResponse> nortevelException(ExceptionEvent exceptionEvent) {
        return activeService.nortevelException(exceptionEvent);
    }

    @Override
    public BackendResponse<StatusResponse> requestRecord(Session session, RequestEvent requestEvent) {
        return activeService.requestRecord(session, requestEvent);
    }

    @Override
    public BackendResponse<StatusResponse> batch(Session session, BatchRequest payload) {
        return activeService.batch(session, payload);
    }

    @Override
    public BackendResponse<AppBeatResponse> appBeat(Session session, AppBeatRequest request) {
        return activeService.appBeat(session, request);
    }

    @Override
    public BackendResponse<RulespackResponse> rulespack(Session session) {
        return activeService.rulespack(session);
    }

    @Override
    public BackendResponse<ActionsPackResponse> actionsPack(Session session) {
        return activeService.actionsPack(session);
    }

    @Override
    public BackendResponse<StatusResponse> agentMessage(AgentMessage msg) {
        return activeService.agentMessage(msg);
    }

    @Override
    public BackendResponse<StatusResponse> reportTrace(Session session, Trace trace) {
        return activeService.reportTrace(session, trace);
    }

    @Override
    public void featuresUpdate(Features newFeatures) {
        // Every update picks the service again, so turning useSignals off switches calls back to
        // the legacy service; newFeatures must not be null.
        activeService = newFeatures.useSignals ? ingestionService : legacyService;
    }
}
