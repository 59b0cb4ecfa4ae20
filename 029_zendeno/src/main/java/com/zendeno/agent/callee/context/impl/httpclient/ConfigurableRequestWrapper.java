package com.zendeno.agent.callee.context.impl.httpclient;

import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.message.HttpRequestWrapper;

/**
 * An Apache HttpClient 5 request handed on in place of the original, so that the probe can set its
 * span header on it; everything else goes to the original request.
 */
public class ConfigurableRequestWrapper extends HttpRequestWrapper {

    public ConfigurableRequestWrapper(HttpRequest request) {
        super(request);
    }
}
