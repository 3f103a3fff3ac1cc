/*
 * Reports agent failures to the backend on an executor and gives the caller a Future that holds
 * the outcome. Exception reports are throttled to at most one every 60 seconds. The throttle is
 * one timestamp updated with compare-and-set, so when two threads race inside the window only one
 * of them sends. Agent messages are never throttled, and an uncaught-exception handler sends
 * thread deaths through the throttled path.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.event.ExceptionEvent;
import io.nortevel.agent.relocated.com.google.common.util.concurrent.Futures;
import io.nortevel.agent.relocated.com.google.common.util.concurrent.SettableFuture;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class GlobalExceptionReporter {

    /**
     * Minimum gap in milliseconds between two exception reports sent to the backend.
     */
    private static final long MIN_DELAY_BETWEEN_EXCEPTIONS = 60_000; // 60s

    /**
     * Time, in jvmTime milliseconds, of the last exception report that was let through; it is
     * moved forward before the send happens, even if that send later fails.
     */
    private final AtomicReference<Long> lastException;

    private final BackendHttpService service;

    private final JvmTime jvmTime;

    private final Logger logger = LoggerFactory.get(getClass());

    private final ExecutorService executorService;

    public GlobalExceptionReporter(BackendHttpService service, JvmTime jvmTime, ExecutorService executorService) {
        this.service = service;
        this.jvmTime = jvmTime;
        // Set one millisecond past the 60s window so that the very first report is already
        // allowed; with the clock at 100000 the stored value is 39999, and the gap is 60001.
        this.lastException = new AtomicReference<>(this.jvmTime.currentTimeMillis() - MIN_DELAY_BETWEEN_EXCEPTIONS - 1);
        this.executorService = executorService;
    }

    public Future<Boolean> report(final Throwable t) {
        Long lastExceptionTime = lastException.get();

        long curTime = jvmTime.currentTimeMillis();

        // Example: with the last report at 1000 and the clock at 50000, the gap of 49000 is under
        // 60000, so the exception is only logged and the result is false.
        if (curTime - lastExceptionTime >= MIN_DELAY_BETWEEN_EXCEPTIONS) {
            // Only the thread whose compare-and-set succeeds sends a report; a thread that loses
            // the race falls through to the skipped branch, just as an early report does.
            boolean set = lastException.compareAndSet(lastExceptionTime, curTime);

            if (set) {
                final SettableFuture<Boolean> future = SettableFuture.create();

                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BackendResponse<StatusResponse> resp =
                                    service.nortevelException(ExceptionEvent.fromException(t));
                            // The future is true when the backend accepted the report and false
                            // when it answered with an error; an exception thrown while sending
                            // completes the future exceptionally.
                            if (resp.isError()) {
                                future.set(false);
                            } else {
                                future.set(true);
                            }
                        } catch (Exception e) {
                            logger.warn(e, "Failure to report exception");
                            future.setException(e);
                        }
                    }
                });

                return future;
            }

        }

        logger.debug("Not reporting exception of type %s because it's been too soon since we reported one",
                t.getClass().getName());
        // Already completed, so callers can treat skipped reports like failed ones without
        // waiting.
        return Futures.immediateFuture(false);
    }
    
    /**
     * Sends the message on the executor with no throttling, so each call results in one request;
     * the future follows the same true, false or exception rules as exception reports.
     */
    public Future<Boolean> report(final AgentMessage message) {
        logger.info("Reporting message: %s", message);
        final SettableFuture<Boolean> future = SettableFuture.create();

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    BackendResponse<StatusResponse> resp =
                            service.agentMessage(message);
                    if (resp.isError()) {
                        future.set(false);
                    } else {
                        future.set(true);
                    }
                } catch (Exception e) {
                    logger.warn(e, "Failure to report agent message");
                    future.setException(e);
                }
            }
        });

        return future;
    }

    public Thread.UncaughtExceptionHandler createUncaughtExceptionHandler() {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.error(e, "Thread %s exited unexpectedly with exception", t.getName());
                // The returned future is ignored, so a thread death seen within 60 seconds of an
                // earlier report is logged here but never sent.
                report(e);
            }
        };
    }
}
