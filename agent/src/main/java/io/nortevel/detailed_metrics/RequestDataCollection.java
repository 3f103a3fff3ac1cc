/*
 * Collects RequestData entries in a public linked list; serialize is a native method returning
 * bytes.
 */
package io.nortevel.detailed_metrics;

import io.nortevel.agent.relocated.com.google.common.collect.Lists;

import java.util.List;

public class RequestDataCollection {
    public final List<RequestData> requests = Lists.newLinkedList();

    public native byte[] serialize();
}
