/*
 * Checks the request wrapper that ServletByteBuddyAdviceSupportImpl.wrapRequest returns. A dynamic
 * proxy request supplies a fixed body, the test reads that body through the wrapper's stream or
 * reader, and then asks the wrapper, as a StoredBodySupplier, for the text it stored. The second
 * test builds the wrapper class directly through its first public constructor, passing a logger
 * and a StoredBodyListener, so it can record when reading starts and when it ends.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.logging.BootLoggerImpl;
import io.nortevel.agent.relocated.com.google.common.util.concurrent.MoreExecutors;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.logging.LoggerFactory;
import org.junit.jupiter.api.Test;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.nortevel.agent.framework.boot.StoredBodyListener;
import java.io.nortevel.agent.framework.boot.StoredBodySupplier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The body-capturing request that the agent injects into the servlet API's loader.
 */
class BodyCapturingHttpServletRequestTest {

    /**
     * The reporter runs on a direct executor service, so any task it submits runs on the calling
     * thread.
     */
    private final ServletByteBuddyAdviceSupportImpl support = new ServletByteBuddyAdviceSupportImpl(
            null, new GlobalExceptionReporter(null, JvmTime.get(), MoreExecutors.newDirectExecutorService()));

    /**
     * A request whose body is the given text, readable as UTF-8 bytes or as characters.
     */
    private static HttpServletRequest request(final String body) {
        // Both the byte stream and the reader hold the same text, but reading one does not advance
        // the other. In UTF-8 "é" takes two bytes. The first test expects the stored text to match
        // the original even though getCharacterEncoding answers null.
        final ByteArrayInputStream bytes = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        final ServletInputStream in = new ServletInputStream() {
            @Override
            public int read() {
                // ByteArrayInputStream.read returns -1 once the bytes run out, which ends the
                // application's read loop.
                return bytes.read();
            }

            @Override
            public boolean isFinished() {
                // The stream counts as finished once no bytes remain.
                return bytes.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The stream is always ready, so no read listener is ever needed.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }
        };
        final BufferedReader reader = new BufferedReader(new StringReader(body));
        return (HttpServletRequest) Proxy.newProxyInstance(
                BodyCapturingHttpServletRequestTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    // Calls are dispatched by method name. Any method not listed throws
                    // UnsupportedOperationException, so the test fails at once if the wrapper
                    // calls something the request does not answer.
                    switch (method.getName()) {
                        case "getInputStream":
                            return in;
                        case "getReader":
                            return reader;
                        case "getCharacterEncoding":
                            // The request declares no charset.
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void theWrappedRequestStoresTheBytesTheApplicationReads() throws Exception {
        Object wrapped = support.wrapRequest(request("<a>é</a>"), HttpServletRequestWrapper.class);
        assertTrue(wrapped instanceof StoredBodySupplier, "not wrapped: " + wrapped);

        // "<a>é</a>" is 9 bytes. One single-byte read takes '<', then two 4-byte reads take the
        // remaining 8 bytes and the next read gives -1. This covers both read paths, and the
        // two-byte "é" falls inside the first chunk.
        ServletInputStream in = ((HttpServletRequest) wrapped).getInputStream();
        byte[] buf = new byte[4];
        assertEquals('<', in.read());
        while (in.read(buf) != -1) {
            // the application reads the body
        }

        // The body is checked only after it has been read to the end.
        assertEquals("<a>é</a>", ((StoredBodySupplier) wrapped).getStoredBody());
    }

    @Test
    void theListenerHearsTheStartAndTheEndOfTheCharsRead() throws Exception {
        // Only the class of this wrapper is kept, so the next test can build an instance with its
        // own listener.
        Class<?> capturingClass =
                support.wrapRequest(request(""), HttpServletRequestWrapper.class).getClass();
        final List<String> events = new ArrayList<>();
        StoredBodyListener listener = new StoredBodyListener() {
            @Override
            public void onBodyStart() {
                events.add("start");
            }

            @Override
            public void onBodyEnd() {
                events.add("end");
            }
        };
        // The test expects the first public constructor to take the request, a logger and a
        // listener, in that order.
        HttpServletRequest wrapped = (HttpServletRequest) capturingClass.getConstructors()[0].newInstance(
                request("a\nbc"), new BootLoggerImpl(LoggerFactory.get("test")), listener);

        BufferedReader reader = wrapped.getReader();
        assertEquals("a", reader.readLine());
        assertEquals('b', reader.read());
        // After readLine gives "a" and read gives 'b', part of the body is still unread, so only
        // the start event has been heard.
        assertEquals(Arrays.asList("start"), events);
        char[] rest = new char[8];
        // Only "c" is left of "a\nbc", so the 8-char read returns 1.
        assertEquals(1, reader.read(rest, 0, 8));
        assertEquals(-1, reader.read(rest, 0, 8));
        reader.close();

        // The end event is checked only after both the -1 read and close, so either of them may be
        // what triggers it.
        assertEquals(Arrays.asList("start", "end"), events);
        // The stored body keeps the newline that readLine strips from its result.
        assertEquals("a\nbc", ((StoredBodySupplier) wrapped).getStoredBody());
    }
}
