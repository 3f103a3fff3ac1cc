package io.nortevel.agent.spring;

import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMultimap;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;

import java.util.Map;

/**
 * Reads what Spring MVC leaves on a request.
 */
public final class SpringUtils {
    /**
     * HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE: the values of the {variables} of the path
     * pattern that matched the request.
     */
    private static final String URI_TEMPLATE_VARIABLES_ATTRIBUTE =
            "org.springframework.web.servlet.HandlerMapping.uriTemplateVariables";

    private SpringUtils() {
    }

    /**
     * Adds the path variables of the request to the builder.
     *
     * @return true if Spring mapped the request to a path pattern, so its variables are known;
     * false otherwise, and the caller has to split the path itself
     */
    public static boolean addSpringVariables(UntypedHttpServletRequest request,
                                             ImmutableMultimap.Builder<String, String> builder) {
        Object variables = request.getAttribute(URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        if (!(variables instanceof Map)) {
            return false;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) variables).entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                builder.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        return true;
    }
}
