/*
 * Replaces the whitelisted paths with the collection given as the first param, turning each
 * element into its string form. It returns false and changes nothing when params is empty or the
 * first param is not an Iterable; otherwise it returns true.
 */
package io.nortevel.agent.session.command;

import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Predicates;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.runner.WhitelistingService;
import io.nortevel.agent.session.SessionInject;

public class ChangeWhitelistedPathsCommand extends Command.WithUnmappedParams {



    @SessionInject
    public WhitelistingService whitelistingService;


    @Override
    protected Object doExecute() throws CommandExecutionException {

        if (params.isEmpty() || !(params.get(0) instanceof Iterable)) {
            logger.warn("Invalid parameters: %s", params);
            return false;
        }

        @SuppressWarnings("unchecked")
        final Iterable<Object> iter = (Iterable) params.get(0);

        Function<Object, String> toStringFunction = new Function<Object, String>() {
                @Override
                public String apply(Object input) {
                    return input != null ? input.toString() : null;
                }
            };

        // Lazy view: elements are converted with toString and nulls are then dropped. For example,
        // ["/health", null, 5] yields "/health" and "5".
        whitelistingService.setWhitelistedPaths(
                Iterables.filter(
                        Iterables.transform(
                                iter, toStringFunction),
                        Predicates.notNull()));

        return true;
    }
}
