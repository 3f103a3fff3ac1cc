package io.nortevel.agent.relocated.org.apache.http.protocol;

import io.nortevel.agent.relocated.org.apache.http.HttpException;
import io.nortevel.agent.relocated.org.apache.http.HttpRequest;
import io.nortevel.agent.relocated.org.apache.http.HttpResponse;

/**
 * Server-side expectation verification failure handler.
 * It is used if the HTTP request contains the <tt>Expect: 100-continue</tt> header.
 * It passes control to the implementation of this interface allowing
 * to make decision about the request, verify its headers and, if necessary,
 * interact with the client before either rejecting or accepting it.
 * This interface thus provides a means to implement pluggable custom server-side
 * expectation protocols.
 */

public interface HttpExpectationVerifier {

    /**
     * Verifies whether the given request should be accepted and meaningfully
     * processed.
     * <p>Use {@link HttpStatus#SC_EXPECTATION_FAILED} to indicate
     * expectation failure and {@link HttpStatus#SC_OK} to indicate that
     * the server is ready to handle the request and it is safe for the client
     * to send a request entity.
     * <p>
     * If an error response code is returned, the request entity must not be
     * sent, but the response should be returned immediately.
     *
     * @param request the given request
     * @param response the response to be sent
     * @param context the actual context
     * @throws HttpException in case of an HTTP protocol violation
     */
    void verify(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws HttpException;

}
