/*
 * Wraps another BackendHttpService, forwarding every call to it unchanged and returning its
 * response as is. Most calls pass their response through notifyIfError, which reports an error
 * response to the BackendErrorListener before returning it. Three calls skip that check: login,
 * the session-less nortevelException and agentMessage. Feature updates are passed on to the
 * delegate when it can take them.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Trace;
import io.nortevel.agent.session.Features;
import io.nortevel.agent.session.Session;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

/**
 * Decorator that proxies the calls through a {@code BackendHttpService} and
 * notifies the error listener when a response is an error.
 */
public class ErrorListenerBackendHttpService implements BackendHttpService, Features.FeaturesAware {

    /**
     * Receives the exception of each error response seen by notifyIfError; the constructor does
     * not check it for null, and a null listener fails only once the first error response arrives.
     */
    private BackendErrorListener errorListener;
    private final BackendHttpService delegate;

    public ErrorListenerBackendHttpService(
            BackendErrorListener errorListener,
            BackendHttpService delegate) {
        this.errorListener = errorListener;
        this.delegate = delegate;
    }

    /**
     * Callback for backend failures; the two nested implementations either ignore the exception or
     * log it at warn level.
     */
    public interface BackendErrorListener {

        void onError(Exception e);

        /**
         * Single shared listener that does nothing, for setups where backend errors should not be
         * reported anywhere.
         */
        enum NoActionBackendErrorListener implements BackendErrorListener {
            INSTANCE;

            @Override
            public void onError(Exception e) {
                // no action
            }
        }

        class LoggingBackendErrorListener implements BackendErrorListener {

            /**
             * Each listener instance gets its own logger, named after its runtime class.
             */
            private final Logger logger = LoggerFactory.get(getClass());

            @Override
            public void onError(Exception e) {
                logger.warn(e, "Error communicating with Nortevel servers");
            }
        }

    }

    @Override
    public BackendResponse<LoginResponse> login(LoginRequest request, String token, String appName) {
        // Login responses are returned without calling the listener, so a failed login must be
        // handled by the caller through the returned response.
        return delegate.login(request, token, appName);
    }

    /**
     * Shared by the checked calls; resp must not be null. The listener runs on the calling thread
     * before the response is returned, so a listener that throws stops the response from reaching
     * the caller.
     */
    private <T extends AbstractRequestResponse> BackendResponse<T> notifyIfError(BackendResponse<T> resp) {
        if (resp.isError()) {
            errorListener.onError(resp.fetchError());
        }
        return resp;
    }

    @Override
    public BackendResponse<StatusResponse> logout(Session session) {
        return notifyIfError(delegate.logout(session));
    }

    @Override
    public BackendResponse<StatusResponse> bundle(Session session, BundleRequest request) {
        return notifyIfError(delegate.bundle(session, request));
    }

    @Override
    public BackendResponse<CommandsResponse> commands(Session session, CommandsRequest request) {
        return notifyIfError(delegate.commands(session, request));
    }

    @Override
    public BackendResponse<StatusResponse> nortevelException(Session session, ExceptionEvent exceptionEvent) {
        return notifyIfError(delegate.nortevelException(session, exceptionEvent));
    }

    @Override
    public BackendResponse<StatusResponse> nortevelException(ExceptionEvent exceptionEvent) {
        // Not checked, unlike the session-based overload, so errors from this call reach only the
        // caller, for example GlobalExceptionReporter, which turns them into a false future.
        return delegate.nortevelException(exceptionEvent);
    }

    @Override
    public BackendResponse<StatusResponse> requestRecord(Session session, RequestEvent requestEvent) {
        return notifyIfError(delegate.requestRecord(session, requestEvent));
    }

    @Override
    public BackendResponse<StatusResponse> batch(Session session, BatchRequest payload) {
        return notifyIfError(delegate.batch(session, payload));
    }

    @Override
    public BackendResponse<AppBeatResponse> appBeat(Session session, AppBeatRequest request) {
        return notifyIfError(delegate.appBeat(session, request));
    }

    @Override
    public BackendResponse<RulespackResponse> rulespack(Session session) {
        return notifyIfError(delegate.rulespack(session));
    }

    @Override
    public BackendResponse<ActionsPackResponse> actionsPack(Session session) {
        return notifyIfError(delegate.actionsPack(session));
    }

    @Override
    public BackendResponse<StatusResponse> agentMessage(AgentMessage msg) {
        // Also returned without notifying the listener.
        return delegate.agentMessage(msg);
    }

    @Override
    public BackendResponse<StatusResponse> reportTrace(Session session, Trace trace) {
        return notifyIfError(delegate.reportTrace(session, trace));
    }

    /**
     * A delegate such as SwitchingBackendHttpService picks its target from the features, so
     * without this forwarding it would keep its old target once wrapped; delegates that do not
     * implement FeaturesAware are left as they are.
     */
    @Override
    public void featuresUpdate(Features newFeatures) {
        // propagate to delegate if it implements this
        if (delegate instanceof Features.FeaturesAware) {
            ((Features.FeaturesAware) delegate).featuresUpdate(newFeatures);
        }
    }
}
