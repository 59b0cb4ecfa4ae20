package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.scripts.HttpClientHotspotScript;

import java.net.URI;
import java.net.URL;

public class HttpClientNames {

    /**
     * Generate the aggregation parameter for a call with a URL
     *
     * @param url                  the full URL being called
     * @param httpClientHotspotScript (optional) a http client hotspot script to call for generating the name. If null the name will
     *                             be derived from the URL.
     */
    static String nameFromScript(String url, HttpClientHotspotScript httpClientHotspotScript) {
        if (httpClientHotspotScript != null) {
            try {
                // A script exception falls through to the derived name, so a faulty script never
                // breaks the call.
                return httpClientHotspotScript.getName(DefaultScriptContext.getInstance(), url);
            } catch (Throwable t) {
                if (ProbeBase.isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }
        return sanitizeUrl(url);
    }

    /**
     * Remove any credentials and the query from a URL.
     *
     * @param url a possibly unsafe URL
     * @return credential-free summary of the URL that should be safe to use as an aggregation parameter
     */
    private static String sanitizeUrl(String url) {
        // Only the first '@' and first '?' are used; an '@' after the query start is query text,
        // not user info.
        int atPosition = url.indexOf('@');
        int queryParamPosition = url.indexOf('?');
        if (queryParamPosition == -1) {
            queryParamPosition = url.length();
        } else {
            if (atPosition > queryParamPosition) {
                atPosition = -1;
            }
        }
        try {
            if (atPosition > -1) {
                // The authority ends at the first '/' after "://", or after the start when there
                // is no scheme; an '@' past that slash is in the path and is kept.
                int firstSlashPosition = url.indexOf('/', url.indexOf("://") == -1 ? 0 : url.indexOf("://") + 3);
                if (firstSlashPosition == -1 || firstSlashPosition > atPosition) {
                    /* The '@' lies in the authority, so rebuild the URL without the user info
                     * that precedes it.
                     */
                    int schemeDefPosition = url.indexOf("://");
                    if (schemeDefPosition == -1) {
                        /*
                         * No scheme: keep everything after the user info up to the query.
                         */
                        return url.substring(atPosition + 1, queryParamPosition);
                    } else {
                        /*
                         * Keep the scheme and append everything after the user info up to the query.
                         */
                        StringBuilder sb = new StringBuilder();
                        sb.append(url, 0, schemeDefPosition).append("://");
                        sb.append(url, atPosition + 1, queryParamPosition);
                        return sb.toString();
                    }
                }
            }
        } catch (Throwable t) {
            // ignored, fall back to the part before the query
        }
        return url.substring(0, queryParamPosition);
    }

    /**
     * Generate the aggregation parameter name for a call with a URI
     *
     * @param uri                  the full URI being called
     * @param httpClientHotspotScript (optional) a http client hotspot script to call for generating the name. If null the name will
     *                             be derived from the URI.
     */
    static String uriNameFromScript(URI uri, HttpClientHotspotScript httpClientHotspotScript) {
        if (httpClientHotspotScript != null) {
            try {
                return httpClientHotspotScript.getName(DefaultScriptContext.getInstance(), uri.toString());
            } catch (Throwable t) {
                if (ProbeBase.isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }

        return uriSummary(uri);
    }

    /**
     * Get a summary of this URI that omits query parameters and the fragment
     */
    private static String uriSummary(URI uri) {
        StringBuilder sb = new StringBuilder();
        String scheme = uri.getScheme();
        if (scheme != null) {
            sb.append(scheme).append("://");
        }
        // Only the host is taken, so user info in the authority is dropped; the port is added
        // separately below.
        String authority = uri.getHost();
        if (authority != null) {
            sb.append(authority);
        }
        // don't include the port if it is 80 or 443
        int port = uri.getPort();
        if (port != -1 && port != 80 && port != 443) {
            sb.append(":").append(port);
        }
        String path = uri.getPath();
        // Query and fragment are never appended, which keeps parameter values out of the name.
        if (path != null && path.length() > 0) {
            // add preceding slash if missing
            if (!path.startsWith("/")) {
                sb.append("/");
            }
            sb.append(path);
        }
        return sb.toString();
    }


    /**
     * Generate a URL summary from a URL.
     *
     * @param url a possibly unsafe URL
     * @return a safe summary of this URL, omitting query parameters, fragment AND userinfo.
     */
    static String urlSummary(URL url) {
        StringBuilder sb = new StringBuilder();
        String protocol = url.getProtocol();
        if (protocol != null) {
            sb.append(protocol).append("://");
        }
        String host = url.getHost();
        if (host != null) {
            sb.append(host);
        }
        // don't include the port if it is 80 or 443
        int port = url.getPort();
        // Same port rule as uriSummary; URL.getHost also excludes user info, so credentials never
        // reach the summary.
        if (port != -1 && port != 80 && port != 443) {
            sb.append(":").append(port);
        }
        String path = url.getPath();
        if (path != null && path.length() > 0) {
            // add preceding slash if missing
            if (!path.startsWith("/")) {
                sb.append("/");
            }
            sb.append(path);
        }
        return sb.toString();
    }
}
