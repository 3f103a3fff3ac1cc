/*
 * Builds the request_record event for one HTTP request, capturing request and response details
 * from the context. It also carries the attacks, exceptions, metric observations and SDK calls
 * collected for that request. Those four lists are not written as their own fields; getObserved
 * groups them under fixed keys. Request body parameters are left out when the only SDK call is a
 * single track call.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonInclude;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonTypeName;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.List;
import java.util.Map;

@JsonTypeName("request_record")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"request"})
public class RequestEvent implements Event {
    // Fixed format version written with every record.
    @JsonProperty("version")
    public final String version = "20171208";

    @JsonProperty("rulespack_id")
    public final String rulespackId;

    @JsonProperty("client_ip")
    public final String clientIP;

    @JsonIgnore
    public final List<Attack> attacks;
    @JsonIgnore
    public final List<NortevelException> nortevelExceptions;
    @JsonIgnore
    public final List<MetricObservation> observations;
    @JsonIgnore
    public final List<SdkMethodCall> sdkCalls;

    @JsonProperty("request")
    public final RequestInformation request;

    @JsonProperty("response")
    public final ResponseInformation response;

    @JsonIgnore
    public final Date time;

    public RequestEvent(HttpReqContext ctx,
                        String rulespackId,
                        List<Attack> attacks,
                        List<NortevelException> nortevelExceptions,
                        List<MetricObservation> observations,
                        List<SdkMethodCall> sdkCalls) {
        // Timestamps the record with the moment it is built.
        this(ctx, rulespackId, attacks, nortevelExceptions, observations, sdkCalls, new Date());
    }

    public RequestEvent(HttpReqContext ctx,
                        String rulespackId,
                        List<Attack> attacks,
                        List<NortevelException> nortevelExceptions,
                        List<MetricObservation> observations,
                        List<SdkMethodCall> sdkCalls,
                        Date time) {
        // For sdkCalls [Track] this is true and form parameters are dropped; for [Track, Login] or
        // [Login] it is false and they are kept.
        boolean suppressBody = isOnlyTrackCall(sdkCalls);

        this.rulespackId = rulespackId;
        // Both ctx and its request are dereferenced here, so neither may be null.
        this.clientIP = ctx.getRequest().getIP();
        this.request = new RequestInformation(ctx.getRequest(), suppressBody);
        this.response = new ResponseInformation(ctx);
        this.attacks = attacks;
        this.nortevelExceptions = nortevelExceptions;
        this.observations = observations;
        this.sdkCalls = sdkCalls;
        this.time = time;
    }

    private boolean isOnlyTrackCall(List<SdkMethodCall> sdkCalls) {
        return sdkCalls != null
                && sdkCalls.size() == 1
                && sdkCalls.get(0) instanceof SdkMethodCall.Track;
    }

    @Deprecated
    public Map<String, List<?>> getObserved() {
        // ImmutableMap.of rejects null values, so all four lists must be non-null here, empty
        // lists included.
        return ImmutableMap.of(
                "attacks", attacks,
                "nortevel_exceptions", nortevelExceptions,
                "observations", observations,
                "sdk", sdkCalls
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("clientIP", clientIP)
                .add("attacks", attacks)
                .add("nortevelExceptions", nortevelExceptions)
                .add("observations", observations)
                .add("sdk", sdkCalls)
                .toString();
    }
}
