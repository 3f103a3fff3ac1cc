package io.nortevel.agent.util;

/**
 * Stand-in: the maker's native library (which would serialize the detailed request metrics of
 * io.nortevel.detailed_metrics.RequestDataCollection) cannot be had, so it is never loaded and
 * ONLINE is false; detailed metrics are then not published.
 */
public class LibNortevelInitialization {

    /**
     * Whether the native library was loaded.
     */
    public static final boolean ONLINE = false;

    private LibNortevelInitialization() {
    }
}
