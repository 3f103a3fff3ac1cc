package io.nortevel.agent.relocated.net.bytebuddy.jar.asm;

/**
 * An edge in the control flow graph of a method body. See {@link Label Label}.
 */
class Edge {

    /**
     * Denotes a normal control flow graph edge.
     */
    static final int NORMAL = 0;

    /**
     * Denotes a control flow graph edge corresponding to an exception handler.
     */
    static final int EXCEPTION = 0x7FFFFFFF;

    /**
     * Information about this control flow graph edge, e.g. #NORMAL or #EXCEPTION.
     */
    int info;

    /**
     * The target of this control flow graph edge.
     */
    Label successor;

    /**
     * The next edge in the list of successors of the origin label.
     */
    Edge next;
}
