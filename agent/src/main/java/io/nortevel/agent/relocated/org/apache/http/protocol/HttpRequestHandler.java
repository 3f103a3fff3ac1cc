package io.nortevel.agent.relocated.org.apache.http.protocol;

import io.nortevel.agent.relocated.org.apache.http.HttpException;
import io.nortevel.agent.relocated.org.apache.http.HttpRequest;
import io.nortevel.agent.relocated.org.apache.http.HttpResponse;

import java.io.IOException;

/**
 * This interface can be used to implement {@link HttpRequest} handlers.
 * Rather than requiring that all requests are handled by individual
 * methods, the consumer can implement this one, common, method.
 */
public interface HttpRequestHandler {

    /**
     * Handles the given {@link HttpRequest}.
     * <p>
     * The given {@link HttpResponse response} should either have a status code indicating
     * success (see {@link HttpStatus#SC_OK}), a status code indicating a redirection
     * (see {@link HttpStatus#SC_MOVED_PERMANENTLY}), or a status code indicating a client
     * error (see {@link HttpStatus#SC_BAD_REQUEST}). This method should <b>not</b>
     * be used to generate responses with status codes indicating server errors (see
     * {@link HttpStatus#SC_INTERNAL_SERVER_ERROR}). Rather, a Java exception should
     * be thrown.
     *
     * @param request HTTP request.
     * @param response HTTP response.
     * @param context HTTP execution context.
     * @throws HttpException in case of an HTTP protocol violation.
     * @throws IOException in case of an I/O error.
     *
     */
    void handle (
        HttpRequest request,
        HttpResponse response,
        HttpContext context) throws HttpException, IOException;

}
