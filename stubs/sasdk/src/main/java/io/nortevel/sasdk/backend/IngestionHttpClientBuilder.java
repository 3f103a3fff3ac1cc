/*
 * Stand-in for the maker's signals SDK (which can't be had): builds the ingestion client. Only
 * what the agent uses.
 */
package io.nortevel.sasdk.backend;

import com.fasterxml.jackson.databind.ObjectWriter;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * The URL, the HTTP client and the object writer must all be given.
 */
public class IngestionHttpClientBuilder {

    private String ingestionUrl;
    private CloseableHttpClient httpClient;
    private ObjectWriter objectWriter;

    /**
     * Base URL of ingestion; the paths are appended to it.
     */
    public IngestionHttpClientBuilder withAlternativeIngestionURL(String ingestionUrl) {
        this.ingestionUrl = ingestionUrl;
        return this;
    }

    public IngestionHttpClientBuilder withExplicitHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    public IngestionHttpClientBuilder withCustomObjectWriter(ObjectWriter objectWriter) {
        this.objectWriter = objectWriter;
        return this;
    }

    public IngestionHttpClient.WithoutAuthentication createWithoutAuthentication() {
        if (ingestionUrl == null || httpClient == null || objectWriter == null) {
            throw new IllegalStateException("ingestion URL, HTTP client and object writer are required");
        }
        return new IngestionHttpClient.WithoutAuthentication(ingestionUrl, httpClient, objectWriter);
    }
}
