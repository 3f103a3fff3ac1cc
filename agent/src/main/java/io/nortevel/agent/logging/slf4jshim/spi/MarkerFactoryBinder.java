package io.nortevel.agent.logging.slf4jshim.spi;

import io.nortevel.agent.logging.slf4jshim.IMarkerFactory;

/**
 * The binding of {@link IMarkerFactory} class with an actual instance of
 * {@link IMarkerFactory} is performed using information returned by this class.
 *
 */
public interface MarkerFactoryBinder {

    /**
     * Return the instance of {@link IMarkerFactory} that
     * <code>MarkerFactory</code> class should bind to.
     *
     * @return the instance of {@link IMarkerFactory} that
     * <code>MarkerFactory</code> class should bind to.
     */
    IMarkerFactory getMarkerFactory();

    /**
     * The String form of {@link IMarkerFactory} object that this
     * <code>MarkerFactoryBinder</code> instance is <em>intended</em> to return.
     * <p/>
     * <p/>
     * This method allows the developer to inter-rogate this binder's intention
     * which may be different from the {@link IMarkerFactory} instance it is
     * able to yield in practice. The discrepancy should only occur in case of
     * errors.
     * </p>
     *
     * @return the class name of the intended {@link IMarkerFactory} instance
     */
    String getMarkerFactoryClassStr();

}
