/*
 * Stand-in for the maker's application-side SDK (which can't be had): the class and the methods
 * that the agent hooks (SdkMethodCallExecutablePayload: identify, track) and that its callbacks
 * read (SdkMethodCall, SdkAuthMetricsCallback: authTrack), with the arguments they read.
 */
package io.nortevel.agent.sdk;

import java.util.Map;

/**
 * Calls from the application to the agent. The agent hooks these methods: it records each call
 * in the event of the current request, applies the security action that holds for an identified
 * user, and answers true. Without the agent nothing records the call and each method answers
 * false.
 */
public final class Nortevel {

    private Nortevel() {
    }

    /**
     * Names the user of the current request.
     *
     * @param authenticationKeys the keys that identify the user, e.g. {@code {"email": "a@b.c"}}
     */
    public static boolean identify(Map<String, String> authenticationKeys) {
        return identify(authenticationKeys, null);
    }

    /**
     * Names the user of the current request.
     *
     * @param authenticationKeys the keys that identify the user, e.g. {@code {"email": "a@b.c"}}
     * @param traits             other properties of the user; may be null
     */
    public static boolean identify(Map<String, String> authenticationKeys, Map<String, String> traits) {
        return false;
    }

    /**
     * Records a custom event in the current request.
     *
     * @param eventId the event's name; names starting with "sq." are reserved
     * @param options "properties" (a map, at most 16 entries kept), "user_identifiers" (a map),
     *                "timestamp" (a Date or epoch milliseconds)
     */
    public static boolean track(String eventId, Map<String, ?> options) {
        return false;
    }

    /**
     * Records a login attempt of the user of the current request.
     *
     * @param success            whether the login succeeded
     * @param authenticationKeys the keys the user logged in with
     */
    public static boolean authTrack(boolean success, Map<String, String> authenticationKeys) {
        return false;
    }
}
