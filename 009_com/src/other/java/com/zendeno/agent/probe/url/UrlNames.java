package com.zendeno.agent.probe.url;

import com.zendeno.agent.probe.ContextualProbe;
import com.zendeno.agent.scripts.HttpClientHotspotScript;

import java.net.URI;
import java.net.URL;

/**
 * Utility class to calculate default names for URIs and URLs used in HTTP client probes.
 */
public class UrlNames {
    /**
     * Get the name for the given URL. If no hotspot script is configured or the script fails, credentials
     * and query are stripped from the URL, otherwise the script is called.
     */
    static String resolveName(String url, HttpClientHotspotScript hotspotScript) {
        // A script returning null is passed through unchanged; only a thrown exception falls back
        // to the normalized URL.
        if (hotspotScript != null) {
            try {
                return hotspotScript.getName(com.zendeno.agent.ScriptContexts.current(), url);
            } catch (Throwable t) {
                // Script failures are swallowed so a faulty user script never breaks the
                // intercepted HTTP call; the stack trace is printed only when debugging of user
                // scripts is enabled.
                if (ContextualProbe.isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }
        return normalizeUrl(url);
    }

    /**
     * Removes credentials and the query from a URL.
     */
    public static String normalizeUrl(String url) {
        // Only the first '@' is found, so a password containing '@' splits the credentials at that
        // first character.
        int atIndex = url.indexOf('@');
        int queryIndex = url.indexOf('?');
        // Without a query the whole URL is kept; an '@' after the '?' belongs to the query and is
        // not treated as a credentials separator.
        if (queryIndex == -1) {
            queryIndex = url.length();
        } else if (atIndex > queryIndex) {
            atIndex = -1;
        }

        try {
            if (atIndex > -1) {
                int schemeIndex = url.indexOf("://");
                int col = url.indexOf('/', schemeIndex == -1 ? 0 : (schemeIndex + 3));
                if (col == -1 || col > atIndex) {
                    // Without "://" everything up to the '@' is dropped, scheme-like prefixes
                    // included, e.g. "u@h/a" becomes "h/a".
                    if (schemeIndex == -1) {
                        return url.substring(atIndex + 1, queryIndex);
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(url, 0, schemeIndex);
                    sb.append("://");
                    sb.append(url, atIndex + 1, queryIndex);
                    return sb.toString();
                }
            }
        }
        catch (Throwable ignore) {  // Can't fail here
        }

        // Reached when there are no credentials or the '@' lies in the path; only the query is
        // removed.
        return url.substring(0, queryIndex);
    }

    /**
     * Get the name for the given URI. If no hotspot script is configured or the script fails, scheme,
     * host, port and path are concatenated, otherwise the script is called.
     */
    static String resolveUriName(URI uri, HttpClientHotspotScript hotspotScript) {
        if (hotspotScript != null) {
            try {
                // The script receives the full URI string, including any credentials and query.
                return hotspotScript.getName(com.zendeno.agent.ScriptContexts.current(), uri.toString());
            } catch (Throwable t) {
                if (ContextualProbe.isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }
        return uriBase(uri);
    }

    /**
     * Get the name for the given URI by passing the original name to the hotspot script. If no script is configured
     * or the script fails, the URI base is used instead.
     */
    static String resolveNameWithUri(String originalName, URI uri, HttpClientHotspotScript hotspotScript) {
        if (hotspotScript != null) {
            try {
                // The script names the original name, not the URI; the URI is used only for the
                // fallback.
                return hotspotScript.getName(com.zendeno.agent.ScriptContexts.current(), originalName);
            } catch (Throwable t) {
                if (ContextualProbe.isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }
        return uriBase(uri);
    }

    /**
     * Get the name for the given URL by passing the original name to the hotspot script. If no script is configured
     * or the script fails, the URL base is used instead.
     */
    static String resolveNameWithUrl(String originalName, URL url, HttpClientHotspotScript hotspotScript) {
        if (hotspotScript != null) {
            try {
                return hotspotScript.getName(com.zendeno.agent.ScriptContexts.current(), originalName);
            } catch (Throwable t) {
                if (ContextualProbe.isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }
        return urlBase(url);
    }

    /**
     * Returns the base name for this URI, which consists of scheme, host, a port other than 80 and 443, and path.
     */
    public static String uriBase(URI uri) {
        StringBuilder sb = new StringBuilder();
        String scheme = uri.getScheme();
        if (scheme != null) {
            sb.append(scheme).append("://");
        }
        String host = uri.getHost();
        if (host != null) {
            sb.append(host);
        }
        int port = uri.getPort();
        if (port != -1 && port != 80 && port != 443) {
            sb.append(":").append(port);
        }
        String path = uri.getPath();
        // A path without a leading slash gets one, so host and path never run together.
        if (path != null && path.length() > 0) {
            if (!path.startsWith("/")) sb.append("/");
            sb.append(path);
        }
        return sb.toString();
    }

    /**
     * Returns the base name for this URL, which consists of protocol, host, a port other than 80 and 443, and path.
     */
    public static String urlBase(URL url) {
        StringBuilder sb = new StringBuilder();
        String protocol = url.getProtocol();
        if (protocol != null) {
            sb.append(protocol).append("://");
        }
        String host = url.getHost();
        if (host != null) {
            sb.append(host);
        }
        int port = url.getPort();
        // Same port rule as uriBase; -1 is what URL.getPort returns when no port is given.
        if (port != -1 && port != 80 && port != 443) {
            sb.append(":").append(port);
        }
        String path = url.getPath();
        if (path != null && path.length() > 0) {
            if (!path.startsWith("/")) sb.append("/");
            sb.append(path);
        }
        return sb.toString();
    }
}
