/*
 * Tests how the client IP is found for a request. A proxy HttpServletRequest answers headers, the
 * remote address and attributes from maps, and is wrapped in an UntypedHttpServletRequest. One
 * test registers a ClientIpDiscovery strategy as application data under "ipDiscoveryStrategy" and
 * reads the IP through RequestUtils.ipForRequest. The other calls a strategy directly to check the
 * order in which headers are tried, and the fallback to the remote address.
 */
package io.nortevel.agent.http;

import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import org.junit.jupiter.api.Test;

import javax.servlet.http.HttpServletRequest;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientIpDiscoveryTest {

    /**
     * A request with the given remote address and headers (name, value, name, value...).
     */
    static UntypedHttpServletRequest request(final String remoteAddr, String... headers) {
        // Headers come as name and value pairs. An odd count would make headers[i + 1] index past
        // the end of the array.
        final Map<String, String> headerMap = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            headerMap.put(headers[i], headers[i + 1]);
        }
        final Map<String, Object> attributes = new HashMap<>();
        Object req = Proxy.newProxyInstance(ClientIpDiscoveryTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeader":
                            // Header names are looked up exactly in a HashMap, so the tests must
                            // use the same case they passed in.
                            return headerMap.get(args[0]);
                        case "getRemoteAddr":
                            return remoteAddr;
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            return attributes.put((String) args[0], args[1]);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        return new UntypedHttpServletRequest(req);
    }

    @Test
    void theRegisteredStrategyReadsTheConfiguredHeaderThroughItsFormat() {
        UntypedHttpServletRequest req = request("203.0.113.9",
                "X-Client", "proxy=10.0.0.1;client=198.51.100.4",
                "X-Forwarded-For", "203.0.113.7");
        req.setApplicationData(ImmutableMap.of("ipDiscoveryStrategy",
                ClientIpDiscovery.from(Optional.of("X-Client"), Optional.of("client=([^;]+)"))));

        assertEquals("198.51.100.4", RequestUtils.ipForRequest(req));
    }

    @Test
    void proxyHeadersSkipLocalAddressesThenTheRemoteAddressIsUsed() {
        ClientIpDiscovery.DiscoveryStrategy strategy =
                ClientIpDiscovery.from(Optional.of("X-Client"), Optional.<String>absent());

        assertEquals("203.0.113.7", strategy.discoverFrom(request("10.1.1.1",
                "X-Client", "192.168.0.3",
                "X-Forwarded-For", "10.0.0.1, 203.0.113.7:8080")).getHostAddress());
        assertEquals("10.1.1.1", strategy.discoverFrom(request("10.1.1.1",
                "X-Forwarded-For", "192.168.1.2, 127.0.0.1",
                "X-Real-IP", "fe80::1")).getHostAddress());
    }
}
