/*
 * Tracing payload for an incoming request: the transport kind, the client IP and the earlier hops.
 */
package io.nortevel.ecosystem.tracing.dto.payload;

import io.nortevel.ecosystem.tracing.dto.TransportType;

public class ServerPayload extends TracingPayload {

    public TransportType transport;
    public String clientIp;
    public String[] previousHops;
}
