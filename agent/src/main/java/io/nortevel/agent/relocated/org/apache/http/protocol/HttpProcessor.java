package io.nortevel.agent.relocated.org.apache.http.protocol;

import io.nortevel.agent.relocated.org.apache.http.HttpRequestInterceptor;
import io.nortevel.agent.relocated.org.apache.http.HttpResponseInterceptor;

/**
 * <p>HTTP processor.</p>
 */
public interface HttpProcessor extends HttpRequestInterceptor, HttpResponseInterceptor {

}
