package io.nortevel.agent.relocated.org.apache.http.pool;

/**
 * Callback interface for operations that can be performed on a pool entry.
 *
 * @param <T> the route type that represents the opposite endpoint of a pooled connection.
 * @param <C> the connection type.
 */
public interface PoolEntryCallback<T, C> {

    /**
     * Performs the caller's operation on the single entry passed in.
     */
    void process(PoolEntry<T, C> entry);

}
