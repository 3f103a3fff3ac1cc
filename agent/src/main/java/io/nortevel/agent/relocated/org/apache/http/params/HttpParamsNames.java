package io.nortevel.agent.relocated.org.apache.http.params;

import java.util.Set;

/**
 * Defines interface to provide a set of parameter names.
 */
@Deprecated
public interface HttpParamsNames {

    /**
     * Returns the parameter names this object provides.
     */
    Set<String> getNames();

}
