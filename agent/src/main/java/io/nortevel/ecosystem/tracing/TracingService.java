package io.nortevel.ecosystem.tracing;

import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.ecosystem.framework.HttpReqContextInterface;
import io.nortevel.ecosystem.transport.Transport;

import java.util.List;

/**
 * Service which is used for tracing http requests.
 *
 */
public interface TracingService {

    /**
     * Get current prefix
     *
     * @return Optional of string
     */
    Optional<String> getTracingIdPrefix();

    /**
     * Should tracing be continued for the given prefix and transport type
     *
     * @return list of strings describing the propagation
     */
    List<String> shouldPropagate(String prefix, Class<? extends Transport> transportType);

    /**
     * This method is called when incoming transaction starts
     *
     * @param reqCtx request context of that request
     */
    void startIncomingTransaction(HttpReqContextInterface reqCtx);

    /**
     * This method is called when incoming transaction end
     *
     * @param reqCtx request context of that request
     */
    void stopIncomingTransaction(HttpReqContextInterface reqCtx);

    /**
     * Get current request context. Can return null
     *
     * @return current request context or null
     */
    HttpReqContextInterface getCurrentRequestContext();

    /**
     * Propagate for signal with trace id
     * @param reqCtx
     * @param transport
     */
    void propagate(HttpReqContextInterface reqCtx, Transport transport);

}
