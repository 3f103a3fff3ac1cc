package io.nortevel.agent.relocated.org.apache.http.ssl;

import java.net.Socket;
import java.util.Map;

/**
 * Interface representing a strategy to select an authentication token
 * sent to the remote host.
 */
public interface PrivateKeyStrategy {

    /**
     * Determines which authentication token to send to the remote host
     * given the map of available authentication tokens and the
     * details of the SSL session.
     *
     * @param aliases map of available authentication tokens keyed by
     * a token alias.
     * @param socket the socket used for communication.
     * @return authentication token alias used to select an authentication
     * token to sent to the remote host.
     */
    String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket);

}
