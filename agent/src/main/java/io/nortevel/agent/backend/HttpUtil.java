/*
 * Opens HttpURLConnections with the JDK's built-in http and https stream handlers when their
 * classes can be loaded, and with the URL's default handler lookup otherwise. A static initializer
 * resolves both handler constructors once, and getURL reads them each time createConnection runs.
 * It also reports whether the JVM's AES key length is capped at 128 bits.
 */
package io.nortevel.agent.backend;

import io.nortevel.agent.relocated.com.google.common.base.Function;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

public class HttpUtil {
    /**
     * Holds either a factory for a new handler instance or null; it is set together with the https
     * field, so both are null or both are set.
     */
    private static Function<Void, URLStreamHandler> HTTP_HANDLER_CONSTRUCTOR;
    private static Function<Void, URLStreamHandler> HTTPS_HANDLER_CONSTRUCTOR;

    static {
        Function<Void, URLStreamHandler> httpConstructor = constructorOrNull("sun.net.www.protocol.http.Handler");
        Function<Void, URLStreamHandler> httpsConstructor = constructorOrNull("sun.net.www.protocol.https.Handler");

        // Both handlers are used or neither is, so getURL only needs to test the http field for
        // null.
        if (httpConstructor != null && httpsConstructor != null) {
            HTTP_HANDLER_CONSTRUCTOR = httpConstructor;
            HTTPS_HANDLER_CONSTRUCTOR = httpsConstructor;
        } else {
            // handler classes unavailable: fall back to the default URL handlers
            HTTP_HANDLER_CONSTRUCTOR = null;
            HTTPS_HANDLER_CONSTRUCTOR = null;
        }
    }

    private HttpUtil() {
    }

    /**
     * Returns null when the class is missing or has no public no-arg constructor; any other
     * reflection failure surfaces later, when apply is called.
     */
    private static Function<Void, URLStreamHandler> constructorOrNull(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            final Constructor constructor = clazz.getConstructor();

            return new Function<Void, URLStreamHandler>() {
                @Override
                public URLStreamHandler apply(Void input) {
                    try {
                        return (URLStreamHandler) constructor.newInstance();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        // Checked reflective exceptions are wrapped because Function.apply cannot
                        // declare them.
                        throw new UndeclaredThrowableException(e);
                    }
                }
            };
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static HttpURLConnection createConnection(String url, Proxy proxy) throws IOException {
        HttpURLConnection conn;
        if (proxy == null) {
            conn = (HttpURLConnection) getURL(url).openConnection();
        } else {
            conn = (HttpURLConnection) getURL(url).openConnection(proxy);
        }
        return conn;
    }

    private static URL getURL(String url) throws MalformedURLException {
        URL result;
        // A fresh handler is built for every URL.
        if (HTTP_HANDLER_CONSTRUCTOR == null) {
            // use default handler
            result = new URL(url);
        } else {
            URLStreamHandler handler;
            if (url.startsWith("https://")) {
                handler = HTTPS_HANDLER_CONSTRUCTOR.apply(null);
            } else {
                handler = HTTP_HANDLER_CONSTRUCTOR.apply(null);
            }
            // Passing an explicit handler makes URL skip its own handler lookup for the protocol.
            result = new URL(null, url, handler);
        }
        return result;
    }

    public static boolean hasProbableLimitedCryptoSetup() {
        try {
            int maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");

            // An unrestricted policy returns Integer.MAX_VALUE, giving false, while a limited
            // policy returns 128, giving true.
            return maxKeyLength <= 128;
        } catch (NoSuchAlgorithmException e) {
            // AES support is expected in every JVM, so its absence is treated as a broken runtime
            // rather than as a checked error.
            throw new IllegalStateException(e);
        }
    }
}
