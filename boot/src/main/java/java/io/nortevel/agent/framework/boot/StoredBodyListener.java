/*
 * Callback pair marking when recording of a request body starts and when it ends.
 */
package java.io.nortevel.agent.framework.boot;

public interface StoredBodyListener {
    void onBodyStart();

    void onBodyEnd();
}
