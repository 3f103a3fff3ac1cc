package io.nortevel.ecosystem;

import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers shared by the transports.
 */
public class Utils {

    private static final Logger logger = LoggerFactory.get(Utils.class);

    private Utils() {
    }

    /**
     * Resolves the host on every call. Returns the address as text, or null (after a warning)
     * when the host can't be resolved.
     */
    public static String getIP(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.getHostAddress();
        } catch (UnknownHostException e) {
            logger.warn(e, "Can't get ip address for host %s", host);
            return null;
        }
    }
}
