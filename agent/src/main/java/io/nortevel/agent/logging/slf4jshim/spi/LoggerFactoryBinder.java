package io.nortevel.agent.logging.slf4jshim.spi;

import io.nortevel.agent.logging.slf4jshim.ILoggerFactory;

/**
 * The binding of {@link ILoggerFactory} class with an actual instance of
 * {@link ILoggerFactory} is performed using information returned by this class.
 *
 */
public interface LoggerFactoryBinder {

    /**
     * Return the instance of {@link ILoggerFactory} that
     * {@link io.nortevel.agent.logging.slf4jshim.LoggerFactory} class should bind to.
     *
     * @return the instance of {@link ILoggerFactory} that
     * {@link io.nortevel.agent.logging.slf4jshim.LoggerFactory} class should bind to.
     */
    ILoggerFactory getLoggerFactory();

    /**
     * The String form of {@link ILoggerFactory} object that this
     * <code>LoggerFactoryBinder</code> instance is <em>intended</em> to return.
     * <p/>
     * <p/>
     * This method allows the developer to interrogate this binder's intention
     * which may be different from the {@link ILoggerFactory} instance it is
     * able to yield in practice. The discrepancy should only occur in case of
     * errors.
     * </p>
     *
     * @return the class name of the intended {@link ILoggerFactory} instance
     */
    String getLoggerFactoryClassStr();

}
