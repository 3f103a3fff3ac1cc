package io.nortevel.agent.http;

import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.base.Splitter;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Finds the client address of a request: first in the configured header, then in the usual proxy
 * headers, last the peer address of the connection. In headers, private, link-local and loopback
 * addresses are skipped, since they are those of proxies.
 */
public final class ClientIpDiscovery {
    private static final Logger LOGGER = LoggerFactory.get(ClientIpDiscovery.class);
    private static final Splitter HEADER_LIST_SPLITTER = Splitter.on(Pattern.compile("\\s*,")).trimResults();
    private static final Iterable<String> DEFAULT_IP_HEADERS = ImmutableList.of("X-Forwarded-For", "Client-IP",
            "X-Real-IP");

    private ClientIpDiscovery() {
    }

    /**
     * Finds the client address of one request; the Runner puts one into the application data.
     */
    public interface DiscoveryStrategy {
        InetAddress discoverFrom(UntypedHttpServletRequest request);
    }

    /**
     * @param ipHeader       the header in which a proxy puts the client address ({@code ip_header})
     * @param ipHeaderFormat a regular expression applied to the value of that header
     *                       ({@code ip_header_format}); its first group, or the whole match if it has no
     *                       group, holds the address. An invalid expression is logged and ignored.
     */
    public static DiscoveryStrategy from(Optional<String> ipHeader, Optional<String> ipHeaderFormat) {
        Pattern format = null;
        if (ipHeader.isPresent() && ipHeaderFormat.isPresent()) {
            try {
                format = Pattern.compile(ipHeaderFormat.get());
            } catch (PatternSyntaxException e) {
                LOGGER.warn(e, "Invalid ip header format %s; the header value is read as a list",
                        ipHeaderFormat.get());
            }
        }
        return new HeaderDiscoveryStrategy(ipHeader.orNull(), format);
    }

    private static final class HeaderDiscoveryStrategy implements DiscoveryStrategy {
        private final String ipHeader;
        private final Pattern format;

        HeaderDiscoveryStrategy(String ipHeader, Pattern format) {
            this.ipHeader = ipHeader;
            this.format = format;
        }

        @Override
        public InetAddress discoverFrom(UntypedHttpServletRequest req) {
            InetAddress ip;
            if (ipHeader != null && (ip = fromHeader(req, ipHeader, format)) != null) {
                return ip;
            }

            for (String header : DEFAULT_IP_HEADERS) {
                ip = fromHeader(req, header, null);
                if (ip != null) {
                    return ip;
                }
            }

            return RequestUtils.getInetAddress(req.getRemoteAddr());
        }
    }

    /**
     * The first public address of the comma-separated list in the header, or null.
     */
    private static InetAddress fromHeader(UntypedHttpServletRequest req, String header, Pattern format) {
        String headerValue = req.getHeader(header);
        if (headerValue == null) {
            return null;
        }
        if (format != null) {
            Matcher matcher = format.matcher(headerValue);
            if (!matcher.find()) {
                return null;
            }
            headerValue = matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
            if (headerValue == null) {
                return null;
            }
        }

        for (String s : HEADER_LIST_SPLITTER.split(headerValue)) {
            InetAddress ip = RequestUtils.getInetAddress(s);
            if (ip != null && !isLocal(ip)) {
                return ip;
            }
        }
        return null;
    }

    private static boolean isLocal(InetAddress address) {
        return address.isSiteLocalAddress() ||
                address.isLinkLocalAddress() ||
                address.isLoopbackAddress();
    }
}
