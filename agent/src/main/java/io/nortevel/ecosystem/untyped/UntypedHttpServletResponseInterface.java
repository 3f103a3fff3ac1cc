package io.nortevel.ecosystem.untyped;

import java.util.Collection;

/**
 * Interface that allows access to the properties of an untyped response
 */
public interface UntypedHttpServletResponseInterface {
    void addHeader(String s, String s2);

    Collection<String> getHeaderNames();

    /**
     * One name can carry several values, so all of them are returned.
     */
    Collection<String> getHeaders(String name);
}
