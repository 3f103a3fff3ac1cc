package io.nortevel.agent.config;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The HTTP proxy that the agent goes through to reach the backend, given as
 * {@code http://[user:password@]host[:port]/}. A missing port is 80.
 */
public class ProxyConfig {

    private static final ProxyConfig DISABLED = new ProxyConfig(null, -1, null, null);

    private final String host;
    private final int port;
    private final String userLogin;
    private final String userPassword;

    private ProxyConfig(String host, int port, String userLogin, String userPassword) {
        this.host = host;
        this.port = port;
        this.userLogin = userLogin;
        this.userPassword = userPassword;
    }

    public static ProxyConfig disabled() {
        return DISABLED;
    }

    /**
     * @return the disabled proxy for a null or empty value
     * @throws IllegalArgumentException when the value is not an http proxy URL
     */
    public static ProxyConfig parse(String proxyUrl) {
        if (proxyUrl == null || proxyUrl.trim().isEmpty()) {
            return DISABLED;
        }
        URI uri;
        try {
            uri = new URI(proxyUrl.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("proxy is not a URI: " + proxyUrl, e);
        }
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("proxy is not an http URL: " + proxyUrl);
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("proxy has no host: " + proxyUrl);
        }
        String login = null;
        String password = null;
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            login = colon < 0 ? userInfo : userInfo.substring(0, colon);
            password = colon < 0 ? "" : userInfo.substring(colon + 1);
        }
        return new ProxyConfig(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort(), login, password);
    }

    public boolean isDisabled() {
        return host == null;
    }

    public boolean hasCredentials() {
        return userLogin != null;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getUserPassword() {
        return userPassword;
    }

    /**
     * The proxy as it is configured, e.g. {@code http://proxy:3128/}, or "disabled".
     */
    @Override
    public String toString() {
        if (isDisabled()) {
            return "disabled";
        }
        return "http://" + (hasCredentials() ? userLogin + ":" + userPassword + "@" : "") + host + ":" + port + "/";
    }
}
