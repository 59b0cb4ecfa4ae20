// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.versionspecific.VersionSpecificHelper (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper.versionspecific;

import java.awt.Desktop;
import java.awt.desktop.QuitStrategy;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class VersionSpecificHelper {

    private VersionSpecificHelper() {
    }

    private static boolean supports(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    /**
     * Whether a quit request from the macOS application menu ends the application at once (true)
     * or first closes all windows so the application can decide (false).
     */
    public static void setMacHandleQuit(boolean handleQuit) {
        if (supports(Desktop.Action.APP_QUIT_STRATEGY)) {
            Desktop.getDesktop().setQuitStrategy(handleQuit ? QuitStrategy.NORMAL_EXIT : QuitStrategy.CLOSE_ALL_WINDOWS);
        }
    }

    /**
     * Runs the handler when the user quits from the macOS application menu; the handler decides
     * whether the application exits.
     */
    public static void setMacQuitHandler(Runnable handler) {
        if (supports(Desktop.Action.APP_QUIT_HANDLER)) {
            Desktop.getDesktop().setQuitHandler((event, response) -> {
                handler.run();
                response.cancelQuit();
            });
        }
    }

    public static void setMacAboutHandler(Runnable handler) {
        if (supports(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler(event -> handler.run());
        }
    }

    public static void setMacPreferencesHandler(Runnable handler) {
        if (supports(Desktop.Action.APP_PREFERENCES)) {
            Desktop.getDesktop().setPreferencesHandler(event -> handler.run());
        }
    }

    /**
     * The HTTP proxy the JVM's proxy selector picks for the URL, or null for a direct connection.
     */
    public static ProxyHostInfo getProxyHostInfo(URL url) {
        ProxySelector selector = ProxySelector.getDefault();
        if (selector == null || url == null) {
            return null;
        }
        try {
            List<Proxy> proxies = selector.select(url.toURI());
            for (Proxy proxy : proxies) {
                SocketAddress address = proxy.address();
                if (proxy.type() == Proxy.Type.HTTP && address instanceof InetSocketAddress inet) {
                    return new ProxyHostInfo(inet.getHostString(), inet.getPort());
                }
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        return null;
    }
}
