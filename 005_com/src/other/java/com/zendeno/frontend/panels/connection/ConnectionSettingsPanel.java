/*
 * Extends the host connection panel with a SOCKS proxy section and profiling defaults: port 8849,
 * SshConnectionSettings as the SSH config, ConnectionTunnelWizard for tunnels, and help texts for
 * local, SSH and direct connections. Connection types are limited to SSH unless configureUnsecure
 * is set. initControls creates the SOCKS panel and aligns its label with the base labels, and
 * addControls adds its checkbox and the panel after the base controls. Loading, storing and
 * validation run the base class and the SOCKS panel together; load and store need a SessionConfig.
 */
package com.zendeno.frontend.panels.connection;

import com.welneria.framework.gui.TagTokenizer;
import com.welneria.ssh.config.RemoteSettings;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.ui.HostConnectionPanel;
import com.welneria.ssh.ui.SshTunnelWizard;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.SessionConfig;
import com.zendeno.ssh.SshConnectionSettings;

import java.util.EnumSet;

/**
 * Connection settings panel with additional SOCKS proxy options.
 */
public class ConnectionSettingsPanel extends HostConnectionPanel {
    /**
     * When true the base set of connection types is offered; when false only SSH is.
     */
    private final boolean configureUnsecure;

    private SocksProxyPanel socksPanel;

    /**
     * @param dm remote display mode.
     * @param advanced passed on to the base panel.
     */
    public ConnectionSettingsPanel(DisplayMode dm, boolean advanced) {
        // Types other than SSH are offered only when the system property
        // zendeno.configureUnsecureConnections is set to "true".
        this(null, dm, advanced, Boolean.getBoolean("zendeno.configureUnsecureConnections"));
    }

    /**
     * @param target optional tokenizer passed on to the base panel.
     * @param dm remote display mode.
     * @param advanced passed on to the base panel.
     * @param configureUnsecure whether connection types other than SSH are offered.
     */
    public ConnectionSettingsPanel(TagTokenizer target, DisplayMode dm, boolean advanced, boolean configureUnsecure) {
        super(target, dm, advanced);
        // The flag is assigned before initPanel runs, so anything initPanel calls already sees it.
        this.configureUnsecure = configureUnsecure;
        initPanel();
    }

    @Override
    protected boolean isStandalone() {
        return false;
    }

    @Override
    protected void initControls() {
        super.initControls();

        // In COMPACT mode the SOCKS panel puts its help note after the port row instead of after
        // the host field.
        socksPanel = new SocksProxyPanel(getDisplayMode() == DisplayMode.COMPACT);

        // Only the label is aligned here; the checkbox is placed separately in addControls.
        addAlignedLabel(socksPanel.getLabel());
    }

    @Override
    protected EnumSet<RemoteType> getAvailableTypes() {
        if (configureUnsecure)
            return super.getAvailableTypes();
        else
            return EnumSet.of(RemoteType.SSH);
    }

    @Override
    protected void addControls() {
        super.addControls();
        // The checkbox starts a new row and the SOCKS panel fills the rest of that row
        // horizontally.
        add(socksPanel.getCheckBox(), "newline");
        add(socksPanel, "growx");
    }

    @Override
    protected void linkClicked(String name) {
        // The link name is ignored, so every link, including the "#download" anchor in the direct
        // help text, opens FILES_URL.
        Util.showUrl(FrontendApplication.FILES_URL);
    }

    @Override
    protected String getPortLabel() {
        return FrontendMessages.getMessage("profiling.port.label");
    }

    @Override
    protected int getDefaultPort() {
        // Matches the 8849 used by ProfilingPortPanel and the value formatted into the local help
        // text.
        return 8849;
    }

    @Override
    protected SshConfig createSshConfig() {
        return new SshConnectionSettings();
    }

    @Override
    protected SshTunnelWizard createTunnelWizard() {
        return new ConnectionTunnelWizard(getOwnerComponent());
    }

    @Override
    protected String getLocalHelpText() {
        // The {0} in the text is filled with 8849.
        return FrontendMessages.buildHtml("remote.attach.connection.local",
                        "The profiling port must be the same port that has been added to the <tt>-agentpath=port=&lt;nnnn&gt;</tt> VM " +
                        "parameter. If no port argument has been specified in the VM parameter, the " +
                        "default port {0} must be entered.")
                .format(8849);
    }

    @Override
    protected String getSshHelpText() {
        // The {0} placeholder is filled with the install directory string passed to format.
        return FrontendMessages.buildHtml("remote.attach.connection.ssh",
                        "The profiling agent setup on the remote side can be done automatically on all supported " +
                        "non-Windows platforms. The profiling agent will be installed in <tt>{0,comment:directory path}</tt>" +
                        "<p>If the profiling agent is already loaded in the target JVM, you can configure a specific profiling port.</p>")
                .format("$HOME/.zendeno14");
    }

    @Override
    protected String getDirectHelpText() {
        final String html = FrontendMessages.getHtml("remote.attach.connection.direct",
                "<b>Attention:</b> Do not use this connection type unless you have secured the connection yourself, for example, " +
                        "through a VPN. <b>Data in transit will not be encrypted</b> with this connection type." + "" +
                "<p>If the profiling agent is not yet loaded in the target JVM, <a href=\"#download\">download</a> the ZendeNo " +
                "archive, extract it on the remote machine and execute</p>" +
                "<p>&nbsp;&nbsp;<b>bin/jpenable</b></p>" +
                "<p>to prepare the JVM for profiling. Use the -a &lt;IP&gt; option to bind to a non-loopback address.</p>" +
                "<p>Take note of the assigned profiling port printed by jpenable and enter it here.</p>" +
                "<p>If the connection times out, check local, intermediate and remote firewalls. To circumvent firewalls, you can set up an SSH tunnel.</p>");

        // In COMPACT mode every anchor is replaced by its inner text, so <a
        // href="#download">download</a> becomes plain "download"; the lazy (.*?) stops at the
        // first </a>, so each link is stripped on its own.
        if (getDisplayMode() == DisplayMode.COMPACT)
            return html.replaceAll("<a[^>]+>(.*?)</a>", "$1");
        else
            return html;
    }

    @Override
    public void loadSettings(RemoteSettings remoteSettings) {
        super.loadSettings(remoteSettings);
        // A RemoteSettings that is not a SessionConfig fails here with ClassCastException; the
        // SOCKS fields load after the base fields.
        SessionConfig settings = (SessionConfig) remoteSettings;
        socksPanel.load(settings);
    }

    @Override
    public void storeSettings(RemoteSettings remoteSettings) {
        super.storeSettings(remoteSettings);
        SessionConfig settings = (SessionConfig) remoteSettings;
        // The base settings are stored first, then the SOCKS flag, plus the host and port when the
        // proxy is on.
        socksPanel.store(settings);
    }

    @Override
    public boolean isInputValid() {
        // The SOCKS panel is checked first; if it fails, the base validation is skipped by the
        // short-circuit.
        return socksPanel.validate(getTokenizer()) && super.isInputValid();
    }
}
