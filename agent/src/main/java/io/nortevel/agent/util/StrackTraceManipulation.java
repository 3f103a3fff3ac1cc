package io.nortevel.agent.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack trace helpers.
 */
public class StrackTraceManipulation {
    private static final String[] AGENT_PACKAGES = {"io.nortevel.", "java.io.nortevel."};

    private StrackTraceManipulation() {
    }

    /**
     * Drops the frames of the agent's own classes (packages io.nortevel and java.io.nortevel),
     * keeping the application's frames in their order.
     */
    public static StackTraceElement[] filterFrames(StackTraceElement[] frames) {
        List<StackTraceElement> kept = new ArrayList<StackTraceElement>(frames.length);
        for (StackTraceElement frame : frames) {
            if (!isAgentFrame(frame)) {
                kept.add(frame);
            }
        }
        return kept.toArray(new StackTraceElement[0]);
    }

    private static boolean isAgentFrame(StackTraceElement frame) {
        for (String pkg : AGENT_PACKAGES) {
            if (frame.getClassName().startsWith(pkg)) {
                return true;
            }
        }
        return false;
    }
}
