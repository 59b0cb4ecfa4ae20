/*
 * Panel for tunnel options that adds a choice among the TunnelMode values to the inherited port
 * field and port button, and stores that choice in a TunnelConfig. The port label, field and
 * button are bound inverted to the MANUAL radio button. While ATTACH is selected, input checking
 * skips the inherited port validation. readConfig and writeConfig both cast the given
 * ConnectionConfig to TunnelConfig, so they need a config of that type.
 */
package com.zendeno.frontend.tunnel;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.InvalidDataListener;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.UiConstants;
import com.welneria.remote.config.ConnectionConfig;
import com.welneria.remote.ui.TunnelOptionPanel;
import com.zendeno.backend.tunnel.TunnelConfig;
import com.zendeno.backend.tunnel.TunnelMode;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class AttachModePanel extends TunnelOptionPanel {
    /**
     * One radio button per TunnelMode constant; it stays null until createComponents has run,
     * which must happen before layoutComponents, readConfig or writeConfig use it.
     */
    private RadioButtonGroup<TunnelMode> modeGroup;

    @Override
    protected int getDefaultPort() {
        return 8849;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.modeGroup = new RadioButtonGroup<>(TunnelMode.values());
    }

    @Override
    protected void layoutComponents() {
        this.setLayout(new MigLayout("insets 0, wrap", "[]"));
        this.modeGroup.addTo(this);
        // The port row is tied to the MANUAL button through the inverted binding, so its state
        // follows that button's selection rather than the other modes.
        JRadioButton component = this.modeGroup.getButton(TunnelMode.MANUAL);
        // spanx with split keeps the label, field and button on one row, and the gap of one radio
        // button width indents the row under the radio buttons.
        this.add(SwingLafUtils.bindToToggleInverted(new JLabel(FrontendMessages.getMessage("profiling.port.label")), component), "spanx, split, gapleft " + UiConstants.radioButtonWidth);
        this.add(SwingLafUtils.bindToToggleInverted(this.getPortField(), component));
        this.add(SwingLafUtils.bindToToggleInverted(this.getPortButton(), component));
    }

    @Override
    public void readConfig(ConnectionConfig configuration) {
        super.readConfig(configuration);
        // Any ConnectionConfig that is not a TunnelConfig fails this cast with ClassCastException.
        TunnelConfig tunnelConfig = (TunnelConfig)configuration;
        this.modeGroup.setSelectedValue(tunnelConfig.getMode());
    }

    @Override
    public void writeConfig(ConnectionConfig configuration) {
        super.writeConfig(configuration);
        TunnelConfig tunnelConfig = (TunnelConfig)configuration;
        tunnelConfig.setMode(this.modeGroup.getSelectedValue());
    }

    @Override
    public boolean checkInput(InvalidDataListener listener) {
        // With ATTACH selected the port is never validated, so a bad port entry cannot block the
        // input; for other modes the inherited check decides.
        if (this.modeGroup.isSelected(TunnelMode.ATTACH)) {
            return true;
        }
        return super.checkInput(listener);
    }

    @Override
    protected String getPortLabel() {
        return "Profiling port:";
    }
}
