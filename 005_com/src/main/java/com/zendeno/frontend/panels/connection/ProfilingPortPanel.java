/*
 * Adds a radio group over the SshMode constants to the inherited port field and reset button, and
 * puts an indented row under it with the port label, field and button, each passed through
 * bindEnabled with the MANUAL button. loadConfig and storeConfig let the base class handle its own
 * fields first and then copy the mode, casting the config to SshConnectionSettings. Validation is
 * skipped while ATTACH is selected.
 */
package com.zendeno.frontend.panels.connection;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TagTokenizer;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.ui.ExitHostHelper;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.ssh.SshConnectionSettings;
import com.zendeno.ssh.SshMode;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * UI panel for configuring profiling port settings.
 */
public class ProfilingPortPanel extends ExitHostHelper {
    private EnumRadioButtonGroup<SshMode> portMode;

    @Override
    protected int getStandardPort() {
        // 8849 is also the default port in ConnectionSettingsPanel.
        return 8849;
    }

    @Override
    protected void createFields() {
        super.createFields();
        portMode = new EnumRadioButtonGroup<>(SshMode.values());
    }

    @Override
    protected void layoutFields() {
        // The single-column layout with wrap puts each component on its own row, unless a
        // constraint splits the cell.
        setLayout(new MigLayout("insets 0, wrap", "[]"));

        portMode.addButtonsTo(this);
        JRadioButton rb = portMode.getButton(SshMode.MANUAL);

        // "spanx, split" keeps the label, the port field and the reset button in one row, indented
        // by ThemeColors.INDENT.
        add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("profiling.port.label")), rb), "spanx, split, gapleft " + ThemeColors.INDENT);
        add(SwingLafUtils.bindEnabled(getPortField(), rb));
        add(SwingLafUtils.bindEnabled(getPortResetButton(), rb));
    }

    @Override
    public void loadConfig(SshConfig src) {
        super.loadConfig(src);
        portMode.setSelected(((SshConnectionSettings) src).getMode());
    }

    @Override
    public void storeConfig(SshConfig dst) {
        super.storeConfig(dst);
        ((SshConnectionSettings) dst).setMode(portMode.getSelected());
    }

    @Override
    public boolean validateInput(TagTokenizer target) {
        // The || short-circuits, so with ATTACH selected the result is true and the base
        // validation of the port never runs.
        return portMode.isSelected(SshMode.ATTACH) || super.validateInput(target);
    }

    @Override
    protected String getPortLabelText() {
        return "Profiling port:";
    }
}
