/*
 * Defines empty static hook methods for points in request handling: request start and end,
 * parameter and body reads, response writes, file uploads and blocked responses.
 */
package io.nortevel.agent;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.untyped.UntypedHttpServletResponse;

import java.util.Map;

/**
 * Placeholders for bytecode instrumentation hooks
 */
public class HookPoints {
    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private HookPoints() {

    }

    /**
     * requestStart and requestEnd are package-private, unlike the public hooks below.
     */
    static void requestStart(HttpReqContext httpReqContext) {

    }

    static void requestEnd(HttpReqContext httpReqContext) {

    }

    public static void parametersRead(HttpReqContext httpReqContext) {

    }

    public static void bodyParametersRead(HttpReqContext httpReqContext) {

    }

    public static void requestBodyReadStart(HttpReqContext httpReqContext) {

    }

    public static void requestBodyReadEnd(HttpReqContext httpReqContext) {

    }

    public static void responseBodyWriteStart(HttpReqContext httpReqContext) {

    }

    public static void responseBodyWriteEnd(HttpReqContext httpReqContext) {

    }

    public static void uploadFiles(HttpReqContext httpReqContext,
                                   Map<String, Long> files,
                                   String[] fields) {

    }

    public static void blockedByNortevel(UntypedHttpServletResponse response) {

    }

}
