/*
 * Both public methods run the same steps in order: stop with a warning if the response is
 * committed, drop buffered output, set status and headers, record that status on the request
 * context, then flush. An IOException while sending is logged and never thrown to the caller.
 */
package io.nortevel.agent.session.action;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.io.ByteStreams;
import io.nortevel.agent.untyped.UntypedHttpServletResponse;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the responses that replace the application's: a redirect, or the page shown when
 * Nortevel blocks a request. Nothing is written once the response is committed.
 */
public final class HttpActions {
    private static final Logger LOGGER = LoggerFactory.get(HttpActions.class);

    /**
     * Resource next to this class.
     */
    private static final String BLOCKED_PAGE = "attack_detected.html";

    private HttpActions() {
    }

    public static void redirect(HttpReqContext httpContext, String url, int status) {
        UntypedHttpServletResponse response = httpContext.getResponse();
        // A committed response has already sent its status and headers, so resetBuffer would throw
        // and a new status could not reach the client.
        if (response.isCommitted()) {
            LOGGER.warn("Response already committed; cannot redirect to %s", url);
            return;
        }
        // Clears body bytes the application buffered but keeps headers, so any headers it set
        // still go out with the redirect.
        response.resetBuffer();
        response.setStatus(status);
        response.setHeader("Location", url);
        httpContext.setNortevelResponseStatusCode(status);
        try {
            // Flushing commits the response, so later status or header changes by the application
            // no longer take effect.
            response.flushBuffer();
        } catch (IOException e) {
            LOGGER.warn(e, "Error sending redirection to %s", url);
        }
    }

    public static void nortevelBlockedPage(HttpReqContext httpContext, int status) {
        UntypedHttpServletResponse response = httpContext.getResponse();
        if (response.isCommitted()) {
            LOGGER.warn("Response already committed; cannot send the blocked page");
            return;
        }
        response.resetBuffer();
        response.setStatus(status);
        response.setHeader("Content-Type", "text/html; charset=UTF-8");
        httpContext.setNortevelResponseStatusCode(status);
        // A missing resource yields a null stream, which try-with-resources does not close, and
        // the page is then sent with an empty body.
        try (InputStream page = HttpActions.class.getResourceAsStream(BLOCKED_PAGE)) {
            byte[] bytes = page == null ? new byte[0] : ByteStreams.toByteArray(page);
            try {
                OutputStream out = response.getOutputStream();
                out.write(bytes);
            } catch (RuntimeException writerAlreadyUsed) {
                // the application took the writer before the block: the page goes through it
                response.getWriter().write(new String(bytes, StandardCharsets.UTF_8));
            }
            response.flushBuffer();
        } catch (IOException e) {
            LOGGER.warn(e, "Error sending the blocked page");
        }
    }
}
