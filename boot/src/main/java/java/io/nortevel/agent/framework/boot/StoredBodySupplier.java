package java.io.nortevel.agent.framework.boot;

/**
 * To be implemented by listeners so that the body recorded may be retrieved from framework contexts
 */
public interface StoredBodySupplier {
    /**
     * Returns the body recorded by the implementing listener.
     */
    String getStoredBody();
}
