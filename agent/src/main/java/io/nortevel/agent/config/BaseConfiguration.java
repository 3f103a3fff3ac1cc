/*
 * Declares the settings the agent reads: an off switch, backend endpoint and token, timeouts,
 * proxy, queue limits, and how sensitive data is recognised and stripped.
 */
package io.nortevel.agent.config;

import java.net.Proxy;
import java.util.Set;
import java.util.regex.Pattern;

public interface BaseConfiguration {
    boolean isDisabled();
    String getBackendURL();
    String getToken();
    int getBackendConnectTimeout();
    int getBackendReadTimeout();
    Proxy getProxy();
    int getMaxQueueSize();
    int getMaxObservationQueueSize();
    boolean stripSensitiveData();
    Set<String> getSensitiveDataKeys();
    Pattern getSensitiveDataValueRegex();
}
