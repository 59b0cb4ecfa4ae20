/*
 * Builds display names for the URLs of outgoing requests. Each scriptName variant asks the hotspot
 * script for a name first. If there is no script, or the script throws, it falls back to a plain
 * name: stripUserInfo for a String, uriToName for a URI and urlToName for a URL. Script errors are
 * printed only when user-script debugging is on.
 */
package com.zendeno.agent.probe.apache5.http;

import com.zendeno.agent.AgentContext;
import com.zendeno.agent.probe.ProbeSupport;
import com.zendeno.agent.scripts.HttpClientHotspotScript;

import java.net.URI;
import java.net.URL;

public class UrlNameResolver {
    static String scriptName(String url, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                return script.getName(AgentContext.current(), url);
            }
            catch (Throwable t) {
                if (ProbeSupport.isDebugUserScripts()) t.printStackTrace();
            }
        }

        return stripUserInfo(url);
    }

    public static String stripUserInfo(String url) {
        int indexOfAt = url.indexOf('@');
        int indexOfQuestionMark = url.indexOf('?');

        if (indexOfQuestionMark == -1) {
            indexOfQuestionMark = url.length();
        }
        else if (indexOfAt > indexOfQuestionMark) {
            // There is an @ character but it is located after the question mark
            indexOfAt = -1;
        }

        String result;
        try {
            if (indexOfAt > -1) {
                int slash = url.indexOf("://"); // NON-NLS
                // The slash search starts just past "://" when a scheme is present, and at index 0
                // otherwise.
                int indexOfSlash = url.indexOf('/', slash == -1 ? 0 : slash + 3);
                if (indexOfSlash != -1 && indexOfSlash <= indexOfAt) {
                    // There is a slash before the at-character. For example:
                    // https://localhost/path@path/file
                    // We also want to catch cases where there is no protocol:
                    // localhost/path@path/file
                    result = url.substring(0, indexOfQuestionMark);
                }
                else if (slash == -1) {
                    // We must have an username/password combination. Strip it off.
                    result = url.substring(indexOfAt + 1, indexOfQuestionMark);
                }
                else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(url, 0, slash).append("://").append(url, indexOfAt + 1, indexOfQuestionMark); // NON-NLS
                    result = sb.toString();
                }
            }
            else {
                // There is no @ character, just strip off the parameters.
                result = url.substring(0, indexOfQuestionMark);
            }
        }
        catch (Throwable ignored) {
            // If anything fails, only the query string is removed.
            result = url.substring(0, indexOfQuestionMark);
        }
        return result;
    }

    static String scriptName(URI uri, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                return script.getName(AgentContext.current(), uri.toString());
            }
            catch (Throwable t) {
                if (ProbeSupport.isDebugUserScripts()) t.printStackTrace();
            }
        }

        return uriToName(uri);
    }

    static String scriptUrlName(String uri, URL url, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                return script.getName(AgentContext.current(), uri);
            }
            catch (Throwable t) {
                if (ProbeSupport.isDebugUserScripts()) t.printStackTrace();
            }
        }

        return urlToName(url);
    }

    /**
     * Only the scheme, host, port and path are used, so the query, fragment and user info never
     * appear. A relative URI with path "a/b" gives "/a/b".
     */
    public static String uriToName(URI uri) {
        StringBuilder sb = new StringBuilder();

        String scheme = uri.getScheme();
        if (scheme != null) {
            sb.append(scheme).append("://"); // NON-NLS
        }
        String host = uri.getHost();
        if (host != null) {
            sb.append(host);
        }
        int port = uri.getPort();
        // Ports 80 and 443 are left out whatever the scheme, so a port of 8443 gives "host:8443"
        // while https on port 80 shows no port.
        if (port != -1 && port != 80 && port != 443) {
            sb.append(":").append(port); // NON-NLS
        }

        String path = uri.getPath();
        if (path != null && path.length() > 0) {
            if (!path.startsWith("/")) { // NON-NLS
                sb.append("/"); // NON-NLS
            }
            sb.append(path);
        }

        return sb.toString();
    }

    /**
     * Same layout as uriToName, using the URL's protocol, host, port and path, so the query is
     * left out.
     */
    public static String urlToName(URL url) {
        StringBuilder sb = new StringBuilder();

        String protocol = url.getProtocol();
        if (protocol != null) {
            sb.append(protocol).append("://"); // NON-NLS
        }
        String host = url.getHost();
        if (host != null) {
            sb.append(host);
        }
        int port = url.getPort();
        if (port != -1 && port != 80 && port != 443) {
            sb.append(":").append(port); // NON-NLS
        }

        String path = url.getPath();
        if (path != null && path.length() > 0) {
            if (!path.startsWith("/")) { // NON-NLS
                sb.append("/"); // NON-NLS
            }
            sb.append(path);
        }

        return sb.toString();
    }

}
