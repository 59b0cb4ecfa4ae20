/*
 * Connection panel for attaching to a remote JVM that adds an optional SOCKS proxy to the
 * inherited SSH and direct connection controls. The proxy consists of a checkbox, host field, port
 * field and detect button. The extra controls are created in createComponents and placed in
 * layoutComponents, where every proxy control after the checkbox is bound to it. readSettings and
 * writeSettings copy the proxy state between these controls and a SessionConfig, and checkInput
 * checks the proxy before the inherited checks. The panel creates TunnelConfig objects and a
 * DirectTunnelOption built from the pair selection flag.
 */
package com.zendeno.frontend.tunnel;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.InfoLabel;
import com.welneria.framework.gui.InvalidDataListener;
import com.welneria.framework.gui.NumberField;
import com.welneria.framework.gui.text.PlainTextField;
import com.welneria.remote.config.ConnectionConfig;
import com.welneria.remote.config.ConnectionSettings;
import com.welneria.remote.ui.ConnectionPanel;
import com.welneria.remote.ui.PortButtonFactory;
import com.welneria.remote.ui.ProxyType;
import com.welneria.remote.ui.TunnelOption;
import com.install4j.api.Util;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.tunnel.TunnelConfig;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RemoteAttachPanel extends ConnectionPanel {
    private JCheckBox socksCheckBox;
    private JTextField socksHostField;
    private NumberField portField;
    private JButton detectButton;

    public RemoteAttachPanel(Mode mode, boolean pairSelection) {
        // Delegates with no InvalidDataListener.
        this(null, mode, pairSelection);
    }

    public RemoteAttachPanel(InvalidDataListener listener, Mode mode, boolean pairSelection) {
        super(listener, mode, pairSelection);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.socksCheckBox = GuiUtils.addColonSuffix(new JCheckBox(FrontendMessages.getMessage("use.socks.proxy.checkbox")));
        this.socksHostField = new PlainTextField();
        // Six-column number field that starts at 1080; the detect button receives the same
        // default.
        this.portField = new NumberField(6);
        this.portField.setText(String.valueOf(1080));
        this.detectButton = PortButtonFactory.createButton(this.portField, 1080);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        this.add(this.socksCheckBox, "newline");
        // split lets the host field share its row with the port label, port field and detect
        // button, and growx gives the host field the spare width.
        this.add(this.wrapWithSocks(this.socksHostField), "split, growx");
        this.add(this.wrapWithSocks(this.decorateLabel(new JLabel(FrontendMessages.getMessage("socks.port.label")))));
        this.add(this.wrapWithSocks(this.portField));
        this.add(this.wrapWithSocks(this.detectButton));
        // The info label gets the explanatory text together with all four proxy controls.
        this.add(this.wrapWithSocks(new InfoLabel(FrontendMessages.getHtml("ssh.connection.socks", "SSH tunnel and Socks proxy can be used together. In that case, the SSH tunnel is tunneled again through the Socks proxy."), new JComponent[]{this.socksCheckBox, this.socksHostField, this.portField, this.detectButton})));
    }

    /**
     * Binds the component to the SOCKS checkbox with bindToToggle and returns the result, which is
     * what gets added to the layout.
     */
    private Component wrapWithSocks(JComponent wrappedComponent) {
        return SwingLafUtils.bindToToggle(wrappedComponent, this.socksCheckBox);
    }

    @Override
    protected void linkClicked(String anchor) {
        // The anchor is ignored, so any link in the descriptions opens the same download page.
        Util.showUrl(FrontendApplication.DOWNLOAD_URL);
    }

    @Override
    protected String getPortLabel() {
        return FrontendMessages.getMessage("profiling.port.label");
    }

    @Override
    protected int getDefaultPort() {
        return 8849;
    }

    @Override
    protected ConnectionConfig createConfig() {
        return new TunnelConfig();
    }

    @Override
    protected TunnelOption createTunnelOption() {
        return new DirectTunnelOption(this.isPairSelection());
    }

    @Override
    protected String getSshDescription() {
        // format puts the agent install directory into the {0} placeholder of the text.
        return FrontendMessages.buildHtml("remote.attach.connection.ssh", "The profiling agent setup on the remote side can be done automatically for Linux, macOS and Solaris. The profiling agent will be installed in <tt>{0,comment:directory path}</tt><p>If the profiling agent is already loaded in the target JVM, you can configure a specific profiling port.</p>").format("$HOME/.zendeno12");
    }

    @Override
    protected String getDirectDescription() {
        String direct = FrontendMessages.getHtml("remote.attach.connection.direct", "If the profiling agent is not yet loaded in the target JVM, <a href=\"#download\">download</a> the ZendeNo archive, extract it on the remote machine and execute<p>&nbsp;&nbsp;<b>bin/jpenable</b></p><p>to prepare the JVM for profiling.</p><p>Take note of the assigned profiling port printed by jpenable and enter it here.</p><p>If the connection times out, check local, intermediate and remote firewalls. To circumvent firewalls, you can set up an SSH tunnel.</p>");
        // Compact mode strips links but keeps their text: the lazy group captures the link text,
        // so <a href="#download">download</a> becomes plain download.
        if (this.getMode() == Mode.COMPACT) {
            direct = direct.replaceAll("<a[^>]+>(.*?)</a>", "$1");
        }
        return direct;
    }

    @Override
    public void readSettings(ConnectionSettings bindable) {
        super.readSettings(bindable);
        // Assumes a SessionConfig; any other settings type fails the cast.
        SessionConfig config = (SessionConfig)bindable;
        this.socksCheckBox.setSelected(config.isUseSocks());
        this.socksHostField.setText(config.getSocksHost());
        this.portField.setText(String.valueOf(config.getSocksPort()));
    }

    @Override
    public void writeSettings(ConnectionSettings bindable) {
        super.writeSettings(bindable);
        SessionConfig config = (SessionConfig)bindable;
        config.setUseSocks(this.socksCheckBox.isSelected());
        // Host and port are written only while the proxy is ticked, so unticking leaves the stored
        // host and port unchanged; parseInt throws NumberFormatException on text that is not an
        // integer, such as an empty field.
        if (this.socksCheckBox.isSelected()) {
            config.setSocksHost(this.socksHostField.getText());
            config.setSocksPort(Integer.parseInt(this.portField.getText()));
        }
    }

    @Override
    public boolean checkInput() {
        // The proxy is checked only while the box is ticked, and a failed proxy check returns
        // false before the inherited checks run.
        if (this.socksCheckBox.isSelected() && !this.checkProxy(this.socksHostField, this.portField, ProxyType.SOCKS)) {
            return false;
        }
        return super.checkInput();
    }
}
