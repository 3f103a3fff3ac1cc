/*
 * Stand-in for the maker's signals SDK (which can't be had): the client that posts signals as JSON
 * to the ingestion URL. Only what the agent uses.
 */
package io.nortevel.sasdk.backend;

import com.fasterxml.jackson.databind.ObjectWriter;
import io.nortevel.sasdk.backend.exception.AuthenticationException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Posts JSON bodies under the ingestion base URL with the given HTTP client and object writer.
 * Built by {@link IngestionHttpClientBuilder}.
 */
public abstract class IngestionHttpClient {

    private final String baseUrl;
    private final CloseableHttpClient httpClient;
    private final ObjectWriter objectWriter;

    IngestionHttpClient(String baseUrl, CloseableHttpClient httpClient, ObjectWriter objectWriter) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.httpClient = httpClient;
        this.objectWriter = objectWriter;
    }

    /**
     * Any 2xx status is a success; 401 and 403 throw {@link AuthenticationException}, any other
     * status an IOException.
     */
    protected void post(String path, Object body, Map<String, String> headers) throws IOException {
        HttpPost post = new HttpPost(baseUrl + path);
        post.setHeader("Content-Type", "application/json");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            post.setHeader(header.getKey(), header.getValue());
        }
        post.setEntity(new ByteArrayEntity(objectWriter.writeValueAsBytes(body)));

        CloseableHttpResponse response = httpClient.execute(post);
        try {
            int status = response.getStatusLine().getStatusCode();
            EntityUtils.consumeQuietly(response.getEntity());
            if (status == 401 || status == 403) {
                throw new AuthenticationException("Ingestion refused the credentials (status "
                        + status + ") for " + post.getURI());
            }
            if (status < 200 || status >= 300) {
                throw new IOException("Unexpected response code " + status + " for " + post.getURI());
            }
        } finally {
            response.close();
        }
    }

    /**
     * A client that holds no credentials: each call is given the authentication headers to send
     * (a session key or an API key).
     */
    public static class WithoutAuthentication extends IngestionHttpClient {

        WithoutAuthentication(String baseUrl, CloseableHttpClient httpClient,
                              ObjectWriter objectWriter) {
            super(baseUrl, httpClient, objectWriter);
        }

        /**
         * POST {@code <base>signals} with one signal.
         */
        public void reportSignal(Object signal, Map<String, String> authHeaders) throws IOException {
            post("signals", signal, authHeaders);
        }

        /**
         * POST {@code <base>batches} with a JSON array of signals.
         */
        public void reportBatch(Collection<?> batch, Map<String, String> authHeaders) throws IOException {
            post("batches", batch, authHeaders);
        }
    }
}
