package io.nortevel.agent.relocated.org.apache.http.pool;

import java.io.IOException;

/**
 * Interface for the connection factory.
 *
 * @param <T> the route type that represents the opposite endpoint of a pooled connection.
 * @param <C> the connection type.
 *
 */
public interface ConnFactory<T, C> {

    /**
     * Creates a new connection to the given route; connection failures surface as IOException.
     */
    C create(T route) throws IOException;

}
