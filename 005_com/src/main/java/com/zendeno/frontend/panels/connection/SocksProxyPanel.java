/*
 * Shows a checkbox that turns the SOCKS proxy on or off, a host field, a port field starting at
 * 1080 with a reset button, and a help note. Every control except the checkbox is passed through
 * bindToToggleVisibility with that checkbox. The label and checkbox are exposed so an owning panel
 * can place them itself. load copies a SessionConfig into the controls, store writes them back,
 * and validate checks the host and port only while the checkbox is selected.
 */
package com.zendeno.frontend.panels.connection;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.NumberTextField;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TagTokenizer;
import com.welneria.framework.gui.undo.BasePanel;
import com.welneria.ssh.ui.FormValidation;
import com.welneria.ssh.ui.HostKind;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.SessionConfig;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * UI panel for configuring SOCKS proxy connection settings.
 */
public class SocksProxyPanel extends JPanel {
    private JCheckBox socksCheckBox;

    private JTextField hostField;

    private NumberTextField portSpinner;

    private JButton proxyButton;

    private JLabel label;

    /**
     * Only affects where the help note goes: right after the host field when false, after the
     * reset button when true.
     */
    private boolean compact;

    /**
     * @param compact whether to use a compact layout variant.
     */
    public SocksProxyPanel(boolean compact) {
        this.compact = compact;
        createControls();
        layoutControls();
    }

    private void createControls() {
        label = new JLabel(FrontendMessages.getMessage("socks.port.label"));
        socksCheckBox = new JCheckBox(FrontendMessages.getMessage("use.socks.proxy.checkbox"));
        hostField = new BasePanel();

        portSpinner = new NumberTextField(5);
        portSpinner.setText(String.valueOf(1080));

        // The reset button uses the same 1080 as the initial port text.
        proxyButton = FormValidation.createResetButton(portSpinner, 1080);
    }

    /**
     * @return proxy port label component.
     */
    public JLabel getLabel() {
        return label;
    }

    /**
     * @return proxy enabled checkbox.
     */
    public JCheckBox getCheckBox() {
        return socksCheckBox;
    }

    private void layoutControls() {
        setLayout(new MigLayout("insets 0, gap 10", "[grow]"));

        // "split" lets the components added after the host field share its cell instead of moving
        // to a new one.
        add(wrap(hostField), "split, growx");

        if (!compact)
            addTunnelNote();

        add(wrap(label));
        add(wrap(portSpinner));
        add(wrap(proxyButton));

        if (compact)
            addTunnelNote();
    }

    private void addTunnelNote() {
        // The note's text is looked up under "ssh.connection.socks", with the given English text
        // as the fallback.
        add(wrap(new HelpLabel(FrontendMessages.getHtml("ssh.connection.socks",
                "SSH tunnel and Socks proxy can be used together. In that case, " +
                "the SSH tunnel is tunneled again through the Socks proxy."),
                new JComponent[]{socksCheckBox,
                hostField,
                portSpinner,
                proxyButton})));
    }

    private Component wrap(JComponent component) {
        // The container returned by bindToToggleVisibility is what gets added, not the raw
        // component.
        return SwingUtils.bindToToggleVisibility(component, socksCheckBox);
    }

    /**
     * @param settings configuration model to bind into the UI controls.
     */
    public void load(SessionConfig settings) {
        socksCheckBox.setSelected(settings.isUseSocks());
        hostField.setText(settings.getSocksHost());
        portSpinner.setText(String.valueOf(settings.getSocksPort()));
    }

    /**
     * @param settings configuration model to update from UI controls.
     */
    public void store(SessionConfig settings) {
        settings.setUseSocks(socksCheckBox.isSelected());
        // When the proxy is off, only the flag is written and the stored host and port keep their
        // previous values.
        if (socksCheckBox.isSelected()) {
            settings.setSocksHost(hostField.getText());
            // Integer.parseInt throws NumberFormatException for text that is not an integer, for
            // example an empty field.
            settings.setSocksPort(Integer.parseInt(portSpinner.getText()));
        }
    }

    /**
     * @param target tokenizer passed to the host and port validation.
     * @return whether the form validation succeeds.
     */
    public boolean validate(TagTokenizer target) {
        // With the checkbox cleared the method returns true without looking at the host or port.
        if (socksCheckBox.isSelected() && !FormValidation.validateHostAndPort(hostField, portSpinner, HostKind.SOCKS, target))
            return false;
        return true;
    }
}
