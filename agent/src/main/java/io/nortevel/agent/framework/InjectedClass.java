/*
 * Wraps an invocation bridge; constructor applies it with a null first argument and the given
 * arguments, returning the created object.
 */
package io.nortevel.agent.framework;

import java.io.nortevel.agent.untyped.boot.InvocationBridge;

/**
 * Creates instances through an invocation bridge.
 */
public class InjectedClass {

    private final InvocationBridge<Void, Object> bridge;

    InjectedClass(InvocationBridge<Void, Object> bridge) {
        this.bridge = bridge;
    }

    public Object constructor(Object... args) {
        return bridge.apply(null, args);
    }
}
