/*
 * Callbacks that servlet advice uses to read, register and clear the current request context.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.framework.HttpReqContext;

public interface RequestRegisteringHooks {
    HttpReqContext getCurrentReqContext();
    void registerNewRequest(String suffix, HttpReqContext ctx);
    void clearCurrentRequest(Throwable e);
}
