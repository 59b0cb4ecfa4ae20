/*
 * Builds display names for HTTP client requests from URI strings and from URI and URL objects. The
 * script variants first ask an optional HttpClientHotspotScript for the name. They fall back to
 * the plain builders when no script is given or when it throws, and print the stack trace only
 * when script debugging is enabled. nameFromString removes user info and the query. nameFromUri
 * and nameFromUrl rebuild scheme, host, a non-default port and the path.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.scripts.HttpClientHotspotScript;

import java.net.URI;
import java.net.URL;

public class UriNameUtils {
    /**
     * A result from the script is returned as it is, even when null; only an exception leads to
     * the fallback.
     */
    static String nameFromScript(String uri, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                return script.getName(DefaultScriptContext.getInstance(), uri);
            } catch (Throwable e) {
                if (ProbeBase.isDebugUserScripts()) {
                    e.printStackTrace();
                }
            }
        }

        return nameFromString(uri);
    }

    public static String nameFromString(String uri) {
        // strips user info before the host and any query string
        int atIndex = uri.indexOf(64);
        int endIndex = uri.indexOf(63);
        // With no query, the end is the string length. An '@' that comes after the query start
        // belongs to the query and is ignored.
        if (endIndex == -1) {
            endIndex = uri.length();
        } else if (atIndex > endIndex) {
            atIndex = -1;
        }

        try {
            if (atIndex > -1) {
                int startIndex = uri.indexOf("://");
                int slashIndex = uri.indexOf(47, startIndex == -1 ? 0 : startIndex + 3);
                if (slashIndex == -1 || slashIndex > atIndex) {
                    // Without a scheme, everything up to and including the '@' is dropped, so
                    // "u@host/a" gives "host/a".
                    if (startIndex == -1) {
                        return uri.substring(atIndex + 1, endIndex);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append(uri, 0, startIndex);
                        sb.append("://");
                        sb.append(uri, atIndex + 1, endIndex);
                        return sb.toString();
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Also reached after any exception above, which leaves only the query stripped.
        return uri.substring(0, endIndex);
    }

    static String nameFromUriScript(URI uri, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                return script.getName(DefaultScriptContext.getInstance(), uri.toString());
            } catch (Throwable e) {
                if (ProbeBase.isDebugUserScripts()) {
                    e.printStackTrace();
                }
            }
        }

        return nameFromUri(uri);
    }

    /**
     * The script sees the given string, but the fallback is built from the URI object.
     */
    static String nameFromStringUriScript(String uriString, URI uri, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                return script.getName(DefaultScriptContext.getInstance(), uriString);
            } catch (Throwable e) {
                if (ProbeBase.isDebugUserScripts()) {
                    e.printStackTrace();
                }
            }
        }

        return nameFromUri(uri);
    }

    /**
     * The script sees the given string, but the fallback is built from the URL object.
     */
    static String nameFromStringUrlScript(String uriString, URL url, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                return script.getName(DefaultScriptContext.getInstance(), uriString);
            } catch (Throwable e) {
                if (ProbeBase.isDebugUserScripts()) {
                    e.printStackTrace();
                }
            }
        }

        return nameFromUrl(url);
    }

    public static String nameFromUri(URI uri) {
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
        if (path != null && path.length() > 0) {
            // A path without a leading slash gets one, so host and path stay separated.
            if (!path.startsWith("/")) {
                sb.append("/");
            }

            sb.append(path);
        }

        return sb.toString();
    }

    public static String nameFromUrl(URL url) {
        StringBuilder sb = new StringBuilder();
        String scheme = url.getProtocol();
        if (scheme != null) {
            sb.append(scheme).append("://");
        }

        String host = url.getHost();
        if (host != null) {
            sb.append(host);
        }

        int port = url.getPort();
        if (port != -1 && port != 80 && port != 443) {
            sb.append(":").append(port);
        }

        String path = url.getPath();
        if (path != null && path.length() > 0) {
            if (!path.startsWith("/")) {
                sb.append("/");
            }

            sb.append(path);
        }

        return sb.toString();
    }
}
