/*
 * Wizard screen that asks whether the profiled application runs on this computer or on a remote
 * one, and if remote, on which platform. Two radio buttons in one group pick the location. Every
 * radio action only re-checks whether the platform dropdown is enabled, so the dropdown can be
 * used only while remote is selected. getSelectedPlatform turns the choice into null for local or
 * the chosen machine otherwise, and console mode asks nothing, so the local default stands.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;
import com.zendeno.platform.RemoteMachine;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class PlatformPage extends WizardScreen {
    private static final String className = PlatformPage.class.getName();
    /**
     * Fixed component names for the two radios and the dropdown, separate from their localized
     * display text.
     */
    public static final String localChoice = "local";
    public static final String remoteChoice = "remote";
    public static final String platformsDropdownName = "platformsDropdown";

    private JRadioButton localRadio;
    private JRadioButton remoteRadio;
    private ButtonGroup radioGroup;
    private JComboBox<RemoteMachine> platformCombo;

    public PlatformPage(SetupWizard setupWizard) {
        super(setupWizard, className);
        setupScreen();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Radio clicks are consumed here and never reach the base handler; any other source goes
        // through.
        if (source == localRadio || source == remoteRadio) {
            updatePlatformEnabled();
        } else {
            super.actionPerformed(e);
        }
    }

    public RemoteMachine getSelectedPlatform() {
        // Null stands for this computer. The dropdown keeps its item while disabled, but that item
        // is ignored whenever local is selected.
        return localRadio.isSelected() ? null : (RemoteMachine) platformCombo.getSelectedItem();
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]para[][][]"));
        panel.add(new MultiLineLabel(FrontendMessages.getText("integration.platform.remote",
                                    "The profiled application can either run on this computer or on a remote computer. " +
                                    "If the \"remote computer\" option is selected, ZendeNo must be installed on that computer.")),
                  "growx");
        panel.add(new JLabel(FrontendMessages.getMessage("profiled.application.location.label")));
        panel.add(localRadio);
        panel.add(remoteRadio);
        // The label is tied to the dropdown and indented by the inherited indent, so it reads as a
        // sub-option of the remote radio.
        panel.add(SwingLafUtils.labelFor(new JLabel(FrontendMessages.getMessage("remote.platform.label")), platformCombo), "split, gapleft " + indent);
        panel.add(platformCombo, "growx");
        return panel;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        localRadio = new JRadioButton(FrontendMessages.getMessage("on.this.computer.radio"), true);
        localRadio.setName(localChoice);
        remoteRadio = new JRadioButton(FrontendMessages.getMessage("on.remote.computer.radio"));
        remoteRadio.setName(remoteChoice);
        radioGroup = new ButtonGroup();
        radioGroup.add(localRadio);
        radioGroup.add(remoteRadio);
        // Filled with every RemoteMachine constant, so the first constant is preselected.
        platformCombo = new JComboBox<RemoteMachine>(RemoteMachine.values());
        platformCombo.setName(platformsDropdownName);
        // Called once here so the dropdown starts disabled, matching the local radio, which is
        // selected by default.
        updatePlatformEnabled();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        localRadio.addActionListener(this);
        remoteRadio.addActionListener(this);
    }

    @Override
    protected String getQuestion() {
        return FrontendMessages.getMessage("profiled.application.located.question.label");
    }

    private void updatePlatformEnabled() {
        platformCombo.setEnabled(remoteRadio.isSelected());
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        // Asks nothing and accepts, leaving local selected, so getSelectedPlatform returns null
        // after a console run.
        return true;
    }
}
