package io.nortevel.agent.backend;

import io.nortevel.agent.AgentInformation;
import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.agent.json.ErrorReportingAware;
import io.nortevel.agent.json.Scrubber;
import io.nortevel.agent.json.ScrubbingMapper;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectReader;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectWriter;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.io.nortevel.sasdk.signals_dto.Trace;
import io.nortevel.agent.relocated.org.apache.http.HttpEntity;
import io.nortevel.agent.relocated.org.apache.http.client.methods.CloseableHttpResponse;
import io.nortevel.agent.relocated.org.apache.http.client.methods.HttpGet;
import io.nortevel.agent.relocated.org.apache.http.client.methods.HttpPost;
import io.nortevel.agent.relocated.org.apache.http.client.methods.HttpRequestBase;
import io.nortevel.agent.relocated.org.apache.http.entity.ByteArrayEntity;
import io.nortevel.agent.relocated.org.apache.http.impl.client.CloseableHttpClient;
import io.nortevel.agent.relocated.org.apache.http.util.EntityUtils;
import io.nortevel.agent.session.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * The legacy (control) backend client: JSON over HTTP on the Apache client, one call per path
 * under {@code <control uri>nortevel/}. Timeouts, proxy and key store are those of the given
 * client.
 */
public class BackendHttpServiceImpl implements BackendHttpService {
    private final Logger logger = LoggerFactory.get(getClass());
    private final ObjectWriter objectWriter;
    private final ObjectReader objectReader;

    private final CloseableHttpClient httpClient;
    private final GlobalConfiguration config;
    private final URI controlUri;

    private BackendHttpServiceImpl(Builder b) {
        this.httpClient = b.httpClient;
        this.config = b.config;
        this.controlUri = b.controlUri;
        this.objectWriter = new ScrubbingMapper(b.mapper, b.scrubber).getObjectWriter();
        ObjectReader reader = b.mapper.reader();
        // read by the mapper's handler instantiator when it creates ErrorReportingAware
        // deserializers (invalid login rules are reported through it)
        if (b.errorReporter != null) {
            reader = reader.withAttribute("deserialization error reporter", b.errorReporter);
        }
        this.objectReader = reader;
    }

    public static Builder builder(CloseableHttpClient httpClient, GlobalConfiguration config,
                                  URI controlUri) {
        return new Builder(httpClient, config, controlUri);
    }

    /**
     * Collects the client, the configuration (token and app name of the session-less calls),
     * the control URI and the JSON mapper.
     */
    public static class Builder {
        private final CloseableHttpClient httpClient;
        private final GlobalConfiguration config;
        private final URI controlUri;
        private ObjectMapper mapper;
        private Scrubber scrubber;
        private ErrorReportingAware.ErrorReporter errorReporter;

        private Builder(CloseableHttpClient httpClient, GlobalConfiguration config, URI controlUri) {
            Preconditions.checkArgument(httpClient != null);
            Preconditions.checkArgument(config != null);
            Preconditions.checkArgument(controlUri != null);
            this.httpClient = httpClient;
            this.config = config;
            this.controlUri = controlUri;
        }

        /**
         * The scrubber redacts what is written; the error reporter (nullable) receives the
         * deserialization errors of the response parts that report them.
         */
        public Builder objectMapper(ObjectMapper mapper, Scrubber scrubber,
                                    ErrorReportingAware.ErrorReporter errorReporter) {
            Preconditions.checkArgument(mapper != null);
            Preconditions.checkArgument(scrubber != null);
            this.mapper = mapper;
            this.scrubber = scrubber;
            this.errorReporter = errorReporter;
            return this;
        }

        public BackendHttpServiceImpl build() {
            Preconditions.checkState(mapper != null, "objectMapper not set");
            return new BackendHttpServiceImpl(this);
        }
    }

    /**
     * Authenticates with the given token as X-Api-Key instead of session headers, and is
     * never compressed.
     */
    @Override
    public BackendResponse<LoginResponse> login(LoginRequest request, String token, String appName) {
        return post("v1/app-login", apiKeyHeaders(token, appName), request, LoginResponse.class);
    }

    @Override
    public BackendResponse<StatusResponse> logout(Session session) {
        return get("v0/app-logout", standardRequestHeaders(session), StatusResponse.class,
                session.isRequestCompression());
    }

    @Override
    public BackendResponse<StatusResponse> bundle(Session session, BundleRequest request) {
        return post("v0/bundle", standardRequestHeaders(session), request, StatusResponse.class,
                session.isRequestCompression());
    }

    @Override
    public BackendResponse<CommandsResponse> commands(Session session, CommandsRequest request) {
        return post("v0/commands", standardRequestHeaders(session), request,
                CommandsResponse.class, session.isRequestCompression());
    }

    @Override
    public BackendResponse<StatusResponse> nortevelException(Session session,
            ExceptionEvent exceptionEvent) {
        return post("v0/nortevel_exception", standardRequestHeaders(session),
                exceptionEvent, StatusResponse.class, session.isRequestCompression());
    }

    /**
     * Session-less variant: authenticates with the configured token, like login.
     */
    @Override
    public BackendResponse<StatusResponse> nortevelException(ExceptionEvent exceptionEvent) {
        return post("v0/nortevel_exception", configApiKeyHeaders(), exceptionEvent,
                StatusResponse.class);
    }

    @Override
    public BackendResponse<StatusResponse> requestRecord(Session session, RequestEvent requestEvent) {
        return post("v0/request_record", standardRequestHeaders(session), requestEvent,
                StatusResponse.class, session.isRequestCompression());
    }

    @Override
    public BackendResponse<StatusResponse> batch(Session session, BatchRequest payload) {
        return post("v0/batch", standardRequestHeaders(session), payload, StatusResponse.class,
                session.isRequestCompression());
    }

    @Override
    public BackendResponse<AppBeatResponse> appBeat(Session session, AppBeatRequest request) {
        return post("v1/app-beat", standardRequestHeaders(session),
                request, AppBeatResponse.class, session.isRequestCompression());

    }

    @Override
    public BackendResponse<RulespackResponse> rulespack(Session session) {
        return get("v0/rulespack", standardRequestHeaders(session), RulespackResponse.class,
                session.isRequestCompression());

    }

    @Override
    public BackendResponse<ActionsPackResponse> actionsPack(Session session) {
        return get("v0/actionspack", standardRequestHeaders(session), ActionsPackResponse.class,
                session.isRequestCompression());
    }

    /**
     * Session-less: authenticates with the configured token, like login.
     */
    @Override
    public BackendResponse<StatusResponse> agentMessage(AgentMessage msg) {
        return post("v0/agent_message", configApiKeyHeaders(), msg, StatusResponse.class);
    }

    @Override
    public BackendResponse<StatusResponse> reportTrace(Session session, Trace trace) {
        return post("v0/trace", standardRequestHeaders(session), trace, StatusResponse.class,
                session.isRequestCompression());
    }

    /**
     * The app name is sent only when given (organisation tokens).
     */
    private static List<Header> apiKeyHeaders(String token, String appName) {
        ImmutableList.Builder<Header> builder = ImmutableList.builder();
        builder.add(new Header("X-Api-Key", token));
        if (appName != null) {
            builder.add(new Header("X-App-Name", appName));
        }
        return builder.build();
    }

    /**
     * Token and app name of the configuration, chosen as Runner chooses them for login.
     */
    private List<Header> configApiKeyHeaders() {
        return apiKeyHeaders(config.getToken(), config.isOrgToken() ? config.getAppName() : null);
    }

    /**
     * Built on every call so the timestamp is current. X-Nortevel-Time is seconds as a double:
     * 1500000000123 ms gives "1.500000000123E9".
     */
    private List<Header> standardRequestHeaders(Session session) {
        ImmutableList.Builder<Header> builder = ImmutableList.builder();
        builder.add(new Header("X-Session-Key", session.getSessionId()));
        builder.add(new Header("X-Nortevel-Time", "" + (new Date().getTime() / 1000.)));
        builder.add(new Header("X-Nortevel-Agent", "Java/" + AgentInformation.getAgentVersion()));
        builder.add(new Header("User-Agent", "Java/" + AgentInformation.getAgentVersion()));
        builder.add(new Header("Content-type", "application/json"));
        // This header must match the compression flag given to doRequest. Callers pass the same
        // session setting to both.
        if (session.isRequestCompression()) {
            builder.add(new Header("Content-Encoding", "gzip"));
        }
        return builder.build();
    }


    /*
     * Get URL to backend handling given request type
     */
    private URI getURL(String path) {
        // A trailing slash is added if missing, so base "x" and path "v0/batch" give
        // "x/nortevel/v0/batch".
        String backendURL = controlUri.toString();
        if (!backendURL.endsWith("/")) {
            backendURL = backendURL + '/';
        }
        return URI.create(backendURL + "nortevel/" + path);
    }

    /*
     * Handle GET method
     */
    private <T extends AbstractRequestResponse> BackendResponse<T> get(
            String path, List<Header> headers, Class<T> resultType, boolean requestCompression) {

        // GET failures are not logged here; ErrorListenerBackendHttpService reports them.
        try {
            T responsePayload = doRequest("GET", path, headers, null, resultType,
                    requestCompression);
            return new BackendResponse<T>(responsePayload);
        } catch (IOException e) {
            return new BackendResponse<T>(e);
        }
    }


    /**
     * Uncompressed variant, used by login and the session-less calls.
     */
    private <T extends AbstractRequestResponse> BackendResponse<T> post(
            String path, List<Header> headers, Object payload, Class<T> resultType) {
        return post(path, headers, payload, resultType, false);
    }

    /*
     * Handle POST method
     */
    private <T extends AbstractRequestResponse> BackendResponse<T> post(
            String path, List<Header> headers, Object payload, Class<T> resultType,
            boolean compression) {
        try {
            T responsePayload = doRequest("POST", path, headers, payload, resultType, compression);
            logger.debug("Request to path %s completely successfully; response payload %s", path,
                         responsePayload);
            return new BackendResponse<T>(responsePayload);
        } catch (IOException e) {
            logger.warn(e, "Request to path %s failed", path);
            return new BackendResponse<T>(e);
        }
    }

    /*
     * Send a request to the backend and deserialize its response
     *
     * @param method
     * @param path eg "v0/batch"
     * @param headers
     * @param payload object describing JSON payload to send
     * @param resultType Expected response type
     * @param <T> Value of resultType
     * @return deserialized response
     */
    private <T extends AbstractRequestResponse> T doRequest(
            String method, String path, List<Header> headers, Object payload, Class<T> resultType,
            boolean compression) throws IOException {
        logger.debug("Backend %s request to %s with payload %s", method, path, payload);

        final HttpRequestBase request;
        // body needs to be sent through POST/PUT etc
        if (method.equals("POST")) {
            request = new HttpPost(getURL(path));
            request.setHeader("Content-Type", "application/json");
        } else {
            request = new HttpGet(getURL(path));
        }

        for (Header h : headers) {
            request.setHeader(h.name, h.value);
        }

        if (method.equals("POST")) {
            // The body is serialized fully into memory so its exact length is known. The gzip
            // stream must be closed before toByteArray so its trailer is written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream os = baos;
            if (compression) {
                os = new GZIPOutputStream(os);
            }
            objectWriter.writeValue(os, payload);
            os.close();
            byte[] binPayload = baos.toByteArray();
            ((HttpPost) request).setEntity(new ByteArrayEntity(binPayload));
        }

        CloseableHttpResponse response = httpClient.execute(request);
        try {
            int responseCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // Any status other than 200 is treated as an error, including other 2xx codes.
            if (responseCode != 200) {
                // attempt to deserialize ErrorResponse sent from backend, it means that request has
                // been successfully transmitted, and we should notify that it was not accepted
                // A placeholder body is used when there is none, so the read below always has
                // content.
                String responseBody = entity == null
                        ? "(no body found)"
                        : EntityUtils.toString(entity, Charsets.UTF_8);
                ErrorResponse errorResponse = null;

                // An unparseable body is tolerated and reported through BadHttpStatusException
                // together with the raw text.
                try {
                    errorResponse = objectReader.forType(ErrorResponse.class).readValue(responseBody);
                } catch (Exception ex) {
                    /* invalid content returned for JSON deserialization */
                }

                if (errorResponse != null) {
                    throw new FalseStatusException(responseCode, errorResponse.error);
                } else {
                    throw new BadHttpStatusException(responseCode, "Unexpected response " +
                        "code: " + responseCode + ". Body: " + responseBody);
                }
            }

            // The stream is closed in finally whether or not deserialization succeeds. A
            // response without body fails deserialization like an empty one.
            InputStream is = entity == null
                    ? new ByteArrayInputStream(new byte[0])
                    : entity.getContent();
            try {
                return objectReader.forType(resultType).readValue(is);
            } finally {
                is.close();
            }
        } finally {
            response.close();
        }
    }

    /**
     * Name and value pair applied with setHeader in list order, so a later equal name
     * overwrites an earlier one.
     */
    private static class Header {
        String name;
        String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
