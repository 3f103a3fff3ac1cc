package io.nortevel.agent.backend;

import io.nortevel.agent.AgentInformation;
import io.nortevel.agent.config.NortevelAppConfiguration;
import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.event.RequestEvent;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.io.ByteSource;
import io.nortevel.agent.session.Session;
import io.nortevel.agent.util.ObjectMapperProducer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class BackendHttpService {
    private final Logger logger = LoggerFactory.get(getClass());
    private ObjectMapper objectMapper = ObjectMapperProducer.createObjectMapper();

    private final NortevelAppConfiguration config;
    private final BackendErrorListener errorListener;

    public BackendHttpService(NortevelAppConfiguration config, BackendErrorListener errorListener) {
        this.config = config;
        this.errorListener = errorListener;
    }

    public BackendHttpService(NortevelAppConfiguration config) {
        this(config, new BackendErrorListener.NoActionBackendErrorListener());
    }

    /**
     * Authenticates with the configured token as X-Api-Key instead of session headers, and is
     * never compressed.
     */
    public BackendResponse<LoginResponse> login(LoginRequest request) {
        Header apiKeyHeader = new Header("X-Api-Key", config.getToken());
        return post("v1/app-login", ImmutableList.of(apiKeyHeader), request, LoginResponse.class);
    }

    public BackendResponse<StatusResponse> logout(Session session) {
        return get("v0/app-logout", standardRequestHeaders(session), StatusResponse.class,
                session.isRequestCompression());
    }

    public BackendResponse<StatusResponse> bundle(Session session, BundleRequest request) {
        return post("v0/bundle", standardRequestHeaders(session), request, StatusResponse.class,
                session.isRequestCompression());
    }

    public BackendResponse<CommandsResponse> commands(Session session, CommandsRequest request) {
        return post("v0/commands", standardRequestHeaders(session), request,
                CommandsResponse.class, session.isRequestCompression());
    }

    public BackendResponse<StatusResponse> nortevelException(Session session,
            ExceptionEvent exceptionEvent) {
        return post("v0/nortevel_exception", standardRequestHeaders(session),
                exceptionEvent, StatusResponse.class, session.isRequestCompression());
    }
    public BackendResponse<StatusResponse> requestRecord(Session session, RequestEvent requestEvent) {
        return post("v0/request_record", standardRequestHeaders(session), requestEvent,
                StatusResponse.class, session.isRequestCompression());
    }

    public BackendResponse<StatusResponse> batch(Session session, BatchRequest payload) {
        return post("v0/batch", standardRequestHeaders(session), payload, StatusResponse.class,
                session.isRequestCompression());
    }

    public BackendResponse<AppBeatResponse> appBeat(Session session, AppBeatRequest request) {
        return post("v1/app-beat", standardRequestHeaders(session),
                request, AppBeatResponse.class, session.isRequestCompression());

    }

    public BackendResponse<RulespackResponse> rulespack(Session session) {
        return get("v0/rulespack", standardRequestHeaders(session), RulespackResponse.class,
                session.isRequestCompression());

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
    private URL getURL(String path) throws MalformedURLException {
        // A trailing slash is added if missing, so base "x" and path "v0/batch" give
        // "x/nortevel/v0/batch".
        String backendURL = config.getBackendURL();
        if (!backendURL.endsWith("/")) {
            backendURL = backendURL + '/';
        }
        return new URL(backendURL + "nortevel/" + path);
    }

    /*
     * Handle GET method
     */
    private <T extends AbstractRequestResponse> BackendResponse<T> get(
            String path, List<Header> headers, Class<T> resultType, boolean requestCompression) {

        // GET failures go to the listener but, unlike post, are not logged here.
        try {
            T responsePayload = doRequest("GET", path, headers, null, resultType,
                    requestCompression);
            return new BackendResponse<T>(responsePayload);
        } catch (IOException e) {
            errorListener.onError(path, e);
            return new BackendResponse<T>(e);
        }
    }


    /**
     * Uncompressed variant, used only by login.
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
            errorListener.onError(path, e);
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

        final HttpURLConnection conn = (HttpURLConnection) getURL(path).openConnection();
        conn.setRequestMethod(method);
        // Configured timeouts are in seconds and are converted to milliseconds, e.g. 5 becomes
        // 5000.
        conn.setConnectTimeout(config.getBackendConnectTimeout() * 1000);
        conn.setReadTimeout(config.getBackendReadTimeout() * 1000);

        // body needs to be sent through POST/PUT etc
        if (method.equals("POST")) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
        }

        for (Header h : headers) {
            conn.setRequestProperty(h.name, h.value);
        }

        if (method.equals("POST")) {
            // The body is serialized fully into memory so its exact length is known for
            // fixed-length streaming. The gzip stream must be closed before toByteArray so its
            // trailer is written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream os = baos;
            if (compression) {
                os = new GZIPOutputStream(os);
            }
            objectMapper.writeValue(os, payload);
            os.close();
            byte[] binPayload = baos.toByteArray();

            conn.setFixedLengthStreamingMode(binPayload.length);
            conn.connect();
            OutputStream os1 = conn.getOutputStream();
            try {
                os1.write(binPayload);
            } finally {
                os1.close();
            }
        }

        // Any status other than 200 is treated as an error, including other 2xx codes.
        if (conn.getResponseCode() != 200) {
            // attempt to deserialize ErrorResponse sent from backend, it means that request has
            // been successfully transmitted, and we should notify that it was not accepted
            ByteSource source = new ByteSource() {
                @Override
                public InputStream openStream() throws IOException {
                    InputStream errorStream = conn.getErrorStream();
                    // A placeholder body is used when there is no error stream, so the read below
                    // always has content.
                    if (errorStream == null) {
                        errorStream = new ByteArrayInputStream("(no body found)".getBytes(Charsets.UTF_8));
                    }
                    return errorStream;
                }
            };
            String responseBody = source.asCharSource(Charsets.UTF_8).read();
            ErrorResponse errorResponse = null;

            // An unparseable body is tolerated and reported through BadHttpStatusException
            // together with the raw text.
            try {
                errorResponse = objectMapper.readValue(responseBody, ErrorResponse.class);
            } catch (Exception ex) {
                /* invalid content returned for JSON deserialization */
            }

            if (errorResponse != null) {
                throw new FalseStatusException(conn.getResponseCode(), errorResponse.error);
            } else {
                throw new BadHttpStatusException(conn.getResponseCode(), "Unexpected response " +
                    "code: " + conn.getResponseCode() + ". Body: " + responseBody);
            }
        }

        // The stream is closed in finally whether or not deserialization succeeds.
        InputStream is = conn.getInputStream();
        try {
            return objectMapper.readValue(conn.getInputStream(), resultType);
        } finally {
            is.close();
        }
    }

    /**
     * Name and value pair applied with setRequestProperty in list order, so a later equal name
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
