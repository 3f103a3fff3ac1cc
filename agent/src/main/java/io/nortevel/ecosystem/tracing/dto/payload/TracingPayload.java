/*
 * Base of every payload, holding the tracing id and extra attribute strings.
 */
package io.nortevel.ecosystem.tracing.dto.payload;

import io.nortevel.ecosystem.tracing.TracingId;

public abstract class TracingPayload {
    public TracingId tracingIdentifier;
    public String[] extendedAttributes;
}
