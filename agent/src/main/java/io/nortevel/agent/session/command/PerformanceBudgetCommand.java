package io.nortevel.agent.session.command;

import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.session.SessionInject;

/**
 * Sets the time budget of each request. The first parameter is the budget in milliseconds (a
 * number, fractions allowed); null or a negative number disables the budget.
 */
public class PerformanceBudgetCommand extends Command.WithUnmappedParams {

    private static final double NANOS_PER_MILLI = 1_000_000d;

    @SessionInject
    public PerformanceService performanceService;

    @Override
    protected Object doExecute() throws CommandExecutionException {
        if (params.isEmpty()
                || (params.get(0) != null && !(params.get(0) instanceof Number))) {
            logger.warn("Invalid parameters: %s", params);
            return false;
        }

        Number budgetMillis = (Number) params.get(0);
        // setRequestBudget takes any negative value as "no budget"
        long budgetNanos = budgetMillis == null
                ? -1L
                : (long) (budgetMillis.doubleValue() * NANOS_PER_MILLI);
        logger.info("Setting request budget to %s ms", budgetMillis);
        performanceService.setRequestBudget(budgetNanos);
        return true;
    }
}
