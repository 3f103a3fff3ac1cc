/*
 * Tracing payload for an outgoing call: the transport kind, the remote host and its IP.
 */
package io.nortevel.ecosystem.tracing.dto.payload;

import io.nortevel.ecosystem.tracing.dto.TransportType;

public class ClientPayload extends TracingPayload {

    public TransportType transport;
    public String host;
    public String ip;
}
