package com.zendeno.frontend.launch.options;

import com.welneria.framework.gui.ErrorHandler;
import com.welneria.ssh.config.RemoteConfig;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.config.TunnelSettings;
import com.welneria.ssh.config2.RemoteTargetPanel;
import com.welneria.ssh.config2.SshTunnelWizard;
import com.install4j.api.Util;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.ssh.ProfilerSshSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.session.tunnel.TunnelMode;
import com.zendeno.frontend.session.tunnel.TunnelPanel;

import java.net.MalformedURLException;
import java.net.URI;

/**
 * How a remote session reaches the profiled JVM: locally on a profiling port, directly on a host
 * and port, or through an SSH tunnel, and optionally through a SOCKS proxy. Callers add their own
 * rows below.
 */
public class SessionConfigPanel extends RemoteTargetPanel {

    public static final String DOWNLOAD_URL = "https://download.vendor.example/zendeno/";

    private TunnelPanel tunnelPanel;

    /**
     * @param errorHandler told about invalid input, null for an alert
     * @param mode COMPACT shows the hints as help labels
     * @param portEnabled whether a direct connection has a port field
     */
    public SessionConfigPanel(ErrorHandler errorHandler, DisplayMode mode, boolean portEnabled) {
        super(errorHandler, mode, portEnabled);
    }

    @Override
    protected void buildControls() {
        super.buildControls();
        tunnelPanel = new TunnelPanel(getMode() == DisplayMode.COMPACT);
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        add(tunnelPanel.getLabel(), "newline");
        add(tunnelPanel, "growx");
    }

    @Override
    protected void onHyperlink(String url) {
        // The only link of the hints is the download link of the direct connection.
        try {
            Util.showUrl(URI.create(DOWNLOAD_URL).toURL());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected int getDefaultPort() {
        return ProfilerSshSettings.DEFAULT_PROFILING_PORT;
    }

    @Override
    protected String getAddressLabel() {
        return FrontendMessages.getMessage("profiling.port.label");
    }

    @Override
    protected String getLocalHint() {
        return FrontendMessages.buildHtml("remote.attach.connection.local",
                "The profiling port must be the same port that has been added to the <tt>-agentpath=port=&lt;nnnn&gt;</tt> VM " +
                "parameter. If no port argument has been specified in the VM parameter, the default port {0} must be entered.")
                .format(ProfilerSshSettings.DEFAULT_PROFILING_PORT);
    }

    @Override
    protected String getUnsecureHint() {
        String hint = FrontendMessages.getHtml("remote.attach.connection.direct",
                "If the profiling agent is not yet loaded in the target JVM, <a href=\"#download\">download</a> the ZendeNo " +
                "archive, extract it on the remote machine and execute<p>&nbsp;&nbsp;<b>bin/jpenable</b></p>" +
                "<p>to prepare the JVM for profiling.</p><p>Take note of the assigned profiling port printed by jpenable and enter it here.</p>" +
                "<p>If the connection times out, check local, intermediate and remote firewalls. To circumvent firewalls, you can set up an SSH tunnel.</p>");
        // Help labels cannot follow links, so the compact form shows the link text only.
        if (getMode() == DisplayMode.COMPACT)
            return hint.replaceAll("<a[^>]+>(.*?)</a>", "$1");
        return hint;
    }

    @Override
    protected String getSshHint() {
        return FrontendMessages.buildHtml("remote.attach.connection.ssh",
                "The profiling agent setup on the remote side can be done automatically on all supported non-Windows platforms. " +
                "The profiling agent will be installed in <tt>{0,comment:directory path}</tt>" +
                "<p>If the profiling agent is already loaded in the target JVM, you can configure a specific profiling port.</p>")
                .format("$HOME/.zendeno14");
    }

    /**
     * The session keeps its route as host settings, which know no OpenSSH tunnel, so that mode is
     * not offered.
     */
    @Override
    protected SshTunnelWizard getConfig() {
        return new TunnelMode(false);
    }

    @Override
    protected RemoteConfig getStep() {
        return new ProfilerSshSettings();
    }

    public void load(SessionConfig sessionConfig) {
        super.load(sessionConfig);
        tunnelPanel.loadSettings(sessionConfig);
    }

    public void save(SessionConfig sessionConfig) {
        super.save(sessionConfig);
        tunnelPanel.saveSettings(sessionConfig);
    }

    /**
     * The SOCKS proxy is checked first, then the selected connection type.
     */
    public boolean isInputValid() {
        return tunnelPanel.isValidFor(getErrorHandler()) && validateInput();
    }

    /**
     * @return the connection type and, for an SSH tunnel, the route as currently entered, not yet
     * stored in a session
     */
    public TunnelSettings getConnectionSettings() {
        ConnectionSettings settings = new ConnectionSettings();
        settings.setRemoteType(getSelectedMode());
        // Only the SSH route is taken: the other types would parse fields not validated yet.
        if (isSshSelected())
            save(settings);
        return settings;
    }

    /**
     * Connection values that belong to no session.
     */
    private static class ConnectionSettings implements TunnelSettings {
        private RemoteType remoteType = RemoteType.SSH;
        private String hostName = RemoteConfig.LOCALHOST;
        private int port = ProfilerSshSettings.DEFAULT_PROFILING_PORT;
        private RemoteConfig remoteConfig = new ProfilerSshSettings();

        @Override
        public RemoteType getRemoteType() {
            return remoteType;
        }

        @Override
        public void setRemoteType(RemoteType remoteType) {
            this.remoteType = remoteType;
        }

        @Override
        public String getHostName() {
            return hostName;
        }

        @Override
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public void setPort(int port) {
            this.port = port;
        }

        @Override
        public RemoteConfig getRemoteConfig() {
            return remoteConfig;
        }

        @Override
        public void setRemoteConfig(RemoteConfig remoteConfig) {
            this.remoteConfig = remoteConfig;
        }
    }
}
