/*
 * Detects the first time the application reads its request parameters through getParameter,
 * getParameterValues, getParameterMap or getParameterNames. A request attribute goes from absent
 * to "being_read" on entry and to "read" on exit. Because of that marker, an accessor called while
 * another one runs does nothing, and so does every call after the first. If the first read finds
 * parameters, parametersRead may return a throwable that the accessor then throws in place of its
 * own outcome.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.instrumentation.ByteBuddyAdvice;
import io.nortevel.agent.relocated.net.bytebuddy.asm.Advice;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.Assigner;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.io.nortevel.agent.framework.generic_servlet.boot.AbstractServletByteBuddyAdviceSupport;
import java.io.nortevel.agent.instrumentation.boot.AbstractCallbackDispatcher;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * Payload for enabling detection of reading all the parameters
 */
public class ServletReadParametersPayload {
    private static final String JAVAX_SERVLET_SERVLET_REQUEST =
            "javax.servlet.ServletRequest";

    private ServletReadParametersPayload() {
    }

    /**
     * getParameter and getParameterValues share one advice, and the two whole-set accessors share
     * the other.
     */
    public static List<HookSpec> createHookSpecs() {
        ByteBuddyAdvice onAllParamsRead =
                new ByteBuddyAdvice.ByteBuddyAdviceImpl(GetAllParametersAdvice.class);
        ByteBuddyAdvice onSingleParamRead =
                new ByteBuddyAdvice.ByteBuddyAdviceImpl(GetSpecificParameterAdvice.class);
        return Arrays.asList(
                new HookSpec(JAVAX_SERVLET_SERVLET_REQUEST,
                        "getParameter(java.lang.String)",
                        onSingleParamRead),
                new HookSpec(JAVAX_SERVLET_SERVLET_REQUEST,
                        "getParameterMap()",
                        onAllParamsRead),
                new HookSpec(JAVAX_SERVLET_SERVLET_REQUEST,
                        "getParameterNames()",
                        onAllParamsRead),
                new HookSpec(JAVAX_SERVLET_SERVLET_REQUEST,
                        "getParameterValues(java.lang.String)",
                        onSingleParamRead)
        );
    }

    /**
     * Decides emptiness from the accessor's own result. An empty Enumeration or Map skips
     * parametersRead; any other result, including the null seen when the accessor threw, goes on
     * to it.
     */
    static class GetAllParametersAdvice {
        @Advice.OnMethodEnter
        static Object onEnter(@Advice.This ServletRequest thiz) {
            try {
                // The previous attribute value is returned to the exit advice; null means this is
                // the outermost first read.
                Object orig = thiz.getAttribute("io.nortevel.parametershavebeenread");
                if (orig == null) {
                    thiz.setAttribute("io.nortevel.parametershavebeenread", "being_read");
                }
                return orig;
            } catch (Throwable t) {
                AbstractCallbackDispatcher.instanceLogWarning(ServletReadParametersPayload.class, t,
                        "failure calling HttpServletRequest::setAttribute");
                // "failure" tells the exit advice to do nothing. This advice has no suppress
                // setting, so errors are caught here to keep them out of the application's call.
                return "failure";
            }
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        static void onExit(@Advice.Enter(typing = Assigner.Typing.DYNAMIC) Object orig,
                @Advice.This ServletRequest thiz,
                @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object retVal,
                @Advice.Thrown(typing = Assigner.Typing.DYNAMIC, readOnly = false)
                        Object thrown) {

            if ("failure".equals(orig)) {
                return;
            }

            // The value is "being_read" when set by an enclosing accessor call, or "read" after an
            // earlier one.
            if (orig != null) {
                // parameters were already being read, ignoring
                return;
            }

            try {
                // The attribute is marked as read before the emptiness check, so a request without
                // parameters also stops being checked.
                thiz.setAttribute("io.nortevel.parametershavebeenread", "read");

                if (retVal instanceof Enumeration) {
                    Enumeration retEnum = (Enumeration) retVal;
                    // hasMoreElements does not consume an element, so the caller still receives
                    // the full enumeration.
                    if (!retEnum.hasMoreElements()) {
                        return;
                    }
                } else if (retVal instanceof Map) {
                    Map retMap = (Map) retVal;
                    if (retMap.isEmpty()) {
                        return;
                    }
                }
            } catch (Throwable t) {
                AbstractCallbackDispatcher.instanceLogWarning(ServletReadParametersPayload.class, t,
                        "failure in exit advice for parameter reading");
                return;
            }

            Throwable throwable =
                    AbstractServletByteBuddyAdviceSupport.INSTANCE.parametersRead();
            // Because thrown is writable, this assignment makes the accessor throw the returned
            // throwable, whether it had returned normally or thrown something else.
            if (throwable != null) {
                // replace the thrown exception when blocking
                thrown = throwable;
            }
        }
    }

    /**
     * A single value tells nothing about the other parameters, so the exit advice asks
     * getParameterNames instead.
     */
    static class GetSpecificParameterAdvice {
        @Advice.OnMethodEnter
        static Object onEnter(@Advice.This ServletRequest thiz) {
            try {
                Object orig = thiz.getAttribute("io.nortevel.parametershavebeenread");
                if (orig == null) {
                    thiz.setAttribute("io.nortevel.parametershavebeenread", "being_read");
                }
                return orig;
            } catch (Throwable t) {
                AbstractCallbackDispatcher.instanceLogWarning(ServletReadParametersPayload.class, t,
                        "failure calling HttpServletRequest::setAttribute");
                return "failure";
            }
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        static void onExit(@Advice.Enter(typing = Assigner.Typing.DYNAMIC) Object orig,
                @Advice.This ServletRequest thiz,
                @Advice.Thrown(typing = Assigner.Typing.DYNAMIC, readOnly = false)
                        Object thrown) {
            if ("failure".equals(orig)) {
                return;
            }

            if (orig != null) {
                // parameters were already being read, ignoring
                return;
            }

            try {
                // Set before getParameterNames because that accessor is itself hooked: its entry
                // advice now sees "read" and does nothing instead of repeating the check.
                thiz.setAttribute("io.nortevel.parametershavebeenread", "read");
                Enumeration<String> parameterNames =
                        thiz.getParameterNames();
                // With no parameters at all, parametersRead is skipped.
                if (!parameterNames.hasMoreElements()) {
                    return;
                }
            } catch (Throwable t) {
                AbstractCallbackDispatcher.instanceLogWarning(ServletReadParametersPayload.class, t,
                        "failure in exit advice for parameter reading");
                return;
            }

            Throwable throwable =
                    AbstractServletByteBuddyAdviceSupport.INSTANCE.parametersRead();
            if (throwable != null) {
                // replace the thrown exception when blocking
                thrown = throwable;
            }
        }
    }
}
