/*
 * Collects a request's parameters from several sources into multimaps: servlet parameters or the
 * raw query string, cookies, Spring path variables or, failing those, the decoded URI path
 * segments, and body parameters stored as a request attribute. Request attributes carry the shared
 * state: a reading-state marker, the cached merged multimap and the body parameters.
 * setRequestBodyParams drops the cache and marks parameters as read, so the next
 * getEnhancedParameters call rebuilds from the servlet parameter map plus the body. Helpers also
 * percent-decode strings and parse a client address with an optional port.
 */
package io.nortevel.agent.http;

import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Splitter;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMultimap;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.collect.Multimap;
import io.nortevel.agent.relocated.com.google.common.net.InetAddresses;
import io.nortevel.agent.relocated.com.google.common.primitives.Ints;
import io.nortevel.agent.spring.SpringUtils;
import io.nortevel.agent.untyped.UntypedCookie;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Reads the parameters and the client address of a request.
 */
public class RequestUtils {
    /**
     * Only the PARAMETERS_READ value counts as read in haveParamsBeenRead; any other value,
     * PARAMETERS_BEING_READ included, is treated like no value at all.
     */
    public static final String PARAMETERS_READING_STATE_ATTRIBUTE = "io.nortevel.parametershavebeenread";
    public static final String PARAMETERS_BEING_READ = "being_read";
    public static final String PARAMETERS_READ = "read";
    private static final String ENHANCED_PARAMETERS_ATTRIBUTE = "io.nortevel.enhancedParameters";
    public static final String REQUEST_BODY_PARAMS = "io.nortevel.requestBodyParameters";
    // only the first '=' separates key and value
    private static final Splitter QUERY_PARAM_VALUE_SPLITTER = Splitter.on('=').limit(2);
    /**
     * Pieces are trimmed but empty ones are kept, so "a=1&&b" yields ("a","1"), ("","") and
     * ("b","").
     */
    private static Splitter QUERY_PARAM_SPLITTER = Splitter.on('&').trimResults();

    private RequestUtils() {
    }

    /**
     * The client address that the application's ip discovery strategy finds, as text.
     */
    public static String ipForRequest(UntypedHttpServletRequest req) {
        return req.getIP();
    }

    /**
     * @param ip the potential ip, as string, optionally followed by a port
     * @return an InetAddress, null if not an ip
     */
    public static InetAddress getInetAddress(String ip) {
        if (ip == null) {
            return null;
        }
        if (InetAddresses.isInetAddress(ip)) {
            return InetAddresses.forString(ip);
        }

        // strip a trailing port, including the bracketed "[address]:port" form
        int lastSeparator = ip.lastIndexOf(':');
        if (lastSeparator > 2) {
            String portPart = ip.substring(lastSeparator + 1);

            String ipPart;
            if (ip.charAt(0) == '[' && ip.charAt(lastSeparator - 1) == ']') {
                ipPart = ip.substring(1, lastSeparator - 1);
            } else {
                ipPart = ip.substring(0, lastSeparator);
            }
            // The port must parse as an int but is otherwise ignored; only the address part is
            // returned.
            if (Ints.tryParse(portPart) != null &&
                    InetAddresses.isInetAddress(ipPart)) {
                return InetAddresses.forString(ipPart);
            }

        }
        return null;
    }

    public static boolean haveParamsBeenRead(UntypedHttpServletRequest request) {
        return PARAMETERS_READ.equals(request.getAttribute(PARAMETERS_READING_STATE_ATTRIBUTE));
    }

    public static Multimap<String, String> getEnhancedParameters(UntypedHttpServletRequest request) {
        Multimap<String, String> attribute = (Multimap<String, String>) request
                .getAttribute(ENHANCED_PARAMETERS_ATTRIBUTE);
        if (attribute != null) {
            return attribute;
        }
        // Without the read marker the servlet parameter map is left untouched and only the query
        // string is parsed here.
        final boolean haveParametersBeenRead = haveParamsBeenRead(request);
        ImmutableMultimap.Builder<String, String> builder = ImmutableMultimap.builder();

        if (haveParametersBeenRead) {
            for (Map.Entry<String, String[]> entry : request.getParameterMap()
                    .entrySet()) {
                String key = entry.getKey();
                for (String s : entry.getValue()) {
                    builder.put(key, s);
                }
            }
        } else {
            Multimap<String, String> queryStringParams = parseQueryStringParams(request.getQueryString());
            builder.putAll(queryStringParams);
        }
        // Sources are added in a fixed order (query or servlet parameters, cookies, path values,
        // body), and a name present in several of them keeps every value in that order.
        for (UntypedCookie cookie : request.getCookies()) {
            builder.put(cookie.getName(), cookie.getValue());
        }

        // When no Spring variables are added, each non-empty segment of the decoded URI is added
        // under the name path_components instead.
        if (!SpringUtils.addSpringVariables(request, builder)) {
            fallbackRequestUriParsing(request, builder);
        }

        Multimap<String, String> requestBodyParams = (Multimap<String, String>) request
                .getAttribute(REQUEST_BODY_PARAMS);
        if (requestBodyParams != null) {
            builder.putAll(requestBodyParams);
        }

        attribute = builder.build();
        // The result is cached only once parameters have been read; a result built from the query
        // string alone would miss the servlet parameters, so until then it is rebuilt on each
        // call.
        if (haveParametersBeenRead) {
            request.setAttribute(ENHANCED_PARAMETERS_ATTRIBUTE, attribute);
        }
        return attribute;
    }

    /**
     * Same sources as getEnhancedParameters without cookies, kept apart under the keys post_get or
     * get, framework and, when present, body; the result is not cached.
     */
    public static Map<String, Object> getUnflattenedParametersNoCookies(UntypedHttpServletRequest request) {
        ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<String, Object>();

        if (haveParamsBeenRead(request)) {
            builder.put("post_get", request.getParameterMap());
        } else {
            Multimap<String, String> queryStringParams = parseQueryStringParams(request.getQueryString());
            builder.put("get", queryStringParams.asMap());
        }

        ImmutableMultimap.Builder<String, String> mmapBuilder = new ImmutableMultimap.Builder<String, String>();
        if (!SpringUtils.addSpringVariables(request, mmapBuilder)) {
            fallbackRequestUriParsing(request, mmapBuilder);
        }
        builder.put("framework", mmapBuilder.build().asMap());

        Multimap<String, String> requestBodyParams = (Multimap<String, String>) request
                .getAttribute(REQUEST_BODY_PARAMS);
        if (requestBodyParams != null) {
            builder.put("body", requestBodyParams.asMap());
        }

        return builder.build();
    }

    public static void setRequestBodyParams(UntypedHttpServletRequest request, Multimap<String, String> value) {
        // The cached merged multimap does not contain these body values, so it must be dropped
        // before the new ones are stored.
        request.removeAttribute(ENHANCED_PARAMETERS_ATTRIBUTE);
        request.setAttribute(REQUEST_BODY_PARAMS, value);
        request.setAttribute(PARAMETERS_READING_STATE_ATTRIBUTE, PARAMETERS_READ);
    }

    public static Multimap<String, String> getRequestBodyParams(UntypedHttpServletRequest request) {
        return (Multimap<String, String>) request.getAttribute(REQUEST_BODY_PARAMS);
    }

    public static Multimap<String, String> getWebFrameworkParameters(UntypedHttpServletRequest request) {
        ImmutableMultimap.Builder<String, String> builder = ImmutableMultimap.builder();
        // Unlike the other collectors there is no path-segment fallback here.
        SpringUtils.addSpringVariables(request, builder);
        return builder.build();
    }

    public static Iterable<String> getFlattenedParameterValues(UntypedHttpServletRequest req) {
        Multimap<String, String> parameterMap = getEnhancedParameters(req);
        return Iterables.concat(parameterMap.values());
    }

    public static Multimap<String, String> parseQueryStringParams(String queryString) {
        return parseQueryStringParams(queryString, Charsets.UTF_8);
    }

    /**
     * Splits a query string into its parameters, decoding names and values as forms are: '+' is a
     * space and %XX sequences are bytes in the given charset.
     */
    public static Multimap<String, String> parseQueryStringParams(String queryString, Charset charset) {
        if (queryString == null) {
            return ImmutableMultimap.of();
        }

        ImmutableMultimap.Builder<String, String> result = new ImmutableMultimap.Builder<String, String>();

        List<String> keyValues = QUERY_PARAM_SPLITTER.splitToList(queryString);
        for (String keyValue : keyValues) {
            List<String> kv = QUERY_PARAM_VALUE_SPLITTER.splitToList(keyValue);
            // A piece without '=' gets an empty value, and "a=b=c" gives key "a" and value "b=c";
            // neither side is length-limited.
            String value = kv.size() > 1 ? decodeString(kv.get(1), charset, true, Integer.MAX_VALUE) : "";
            result.put(decodeString(kv.get(0), charset, true, Integer.MAX_VALUE), value);
        }

        return result.build();
    }

    /**
     * Percent-decodes str: each run of %XX sequences is read as bytes in the given charset; a '%'
     * not followed by two hex digits is kept as is. With plusAsSpace (query strings and forms), '+'
     * becomes a space; in a path it stays. The result is cut to maxLen characters.
     */
    public static String decodeString(String str, Charset charset, boolean plusAsSpace, int maxLen) {
        int length = str.length();
        StringBuilder out = new StringBuilder(Math.min(length, maxLen));
        int i = 0;
        while (i < length && out.length() < maxLen) {
            char c = str.charAt(i);
            if (c == '%' && isPercentEscape(str, i)) {
                // Consecutive escapes are collected into one byte array so a multi-byte character
                // decodes whole: "%C3%A9" in UTF-8 becomes the single character é rather than two
                // replacement characters.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                while (i < length && str.charAt(i) == '%' && isPercentEscape(str, i)) {
                    // High nibble then low nibble, e.g. "%2F" gives 2*16+15 = 47, the byte for
                    // '/'.
                    bytes.write((Character.digit(str.charAt(i + 1), 16) << 4)
                            | Character.digit(str.charAt(i + 2), 16));
                    i += 3;
                }
                // Bytes that are not valid in the charset become the charset's replacement string,
                // as String's constructor does.
                out.append(new String(bytes.toByteArray(), charset));
            } else {
                out.append(plusAsSpace && c == '+' ? ' ' : c);
                i++;
            }
        }
        // The loop checks the length only before each step and a run of escapes can append several
        // characters at once, so the result is cut here: "%41%42" with maxLen 1 yields "A".
        if (out.length() > maxLen) {
            out.setLength(maxLen);
        }
        return out.toString();
    }

    private static boolean isPercentEscape(String str, int i) {
        // Both hex digits must exist, so a trailing "%4" is copied as the two characters '%' and
        // '4'.
        return i + 2 < str.length()
                && Character.digit(str.charAt(i + 1), 16) >= 0
                && Character.digit(str.charAt(i + 2), 16) >= 0;
    }

    private static void fallbackRequestUriParsing(UntypedHttpServletRequest request,
            ImmutableMultimap.Builder<String, String> builder) {
        // The whole URI is decoded before splitting, so "/a%2Fb/c/" gives the segments a, b and c;
        // URLDecoder also turns '+' into a space.
        String decoded = urlDecode(request.getRequestURI());
        String[] splitPath = decoded.split("/");
        for (String s : splitPath) {
            if (!s.isEmpty()) {
                builder.put("path_components", s);
            }
        }
    }

    static String urlDecode(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (IllegalArgumentException e) {
            // malformed percent-encoding: keep the raw value
            return str;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every JVM, so this branch is not expected to run.
            throw new IllegalArgumentException(e);
        }
    }
}
