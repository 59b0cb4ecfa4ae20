/*
 * Wizard page asking whether the profiled application runs locally or on a remote computer, and
 * for the remote computer's platform. Two grouped radio buttons, with local preselected, drive the
 * enabled state of the platform combo through actionPerformed, and the combo's label follows that
 * state. getSelectedPlatform() turns the choice into one result: null for local, the chosen
 * platform for remote.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.platform.Platform;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class PlatformSelectionScreen extends WizardPage {
    private static final String CLASS_NAME = PlatformSelectionScreen.class.getName();

    /**
     * Names set on the controls so that they can be looked up by component name.
     */
    public static final String LOCAL_COMPONENT_NAME = "local";
    public static final String REMOTE_COMPONENT_NAME = "remote";
    public static final String PLATFORM_DROPDOWN_NAME = "platformsDropdown";

    private JRadioButton localButton, remoteButton;
    private ButtonGroup buttonGroup;
    private JComboBox<Platform> platformCombo;

    public PlatformSelectionScreen(WizardContext wizard) {
        super(wizard, CLASS_NAME);

        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Radio clicks only update the combo state; wizard buttons and other sources go to the
        // superclass.
        if (source == localButton || source == remoteButton) {
            updatePlatformEnabled();
        } else {
            super.actionPerformed(e);
        }
    }

    private void updatePlatformEnabled() {
        platformCombo.setEnabled(remoteButton.isSelected());
    }

    public Platform getSelectedPlatform() {
        // With remote selected, the platform chosen in the combo is returned; with local selected,
        // the result is null even though the combo still holds a selection.
        return localButton.isSelected() ? null : (Platform)platformCombo.getSelectedItem();
    }

    @Override
    public JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]para[][][]"));
        result.add(new PlainTextArea("The profiled application can either run on this computer or on a remote " +
                "computer. If the \"remote computer\" option is selected, ZendeNo must be installed on " +
                "that computer."), "growx");

        result.add(new JLabel("The profiled application is located:"));
        result.add(localButton);
        result.add(remoteButton);

        // bindEnabled ties the label's enabled state to the combo's, so both gray out together;
        // split and the indent gap place them under the remote option.
        result.add(SwingLafUtils.bindEnabled(new JLabel("Platform of the remote computer:"), platformCombo), "split, gapleft " + indent);
        result.add(platformCombo, "growx");

        return result;
    }

    @Override
    protected void createControls() {
        super.createControls();

        localButton = new JRadioButton("On this computer", true);
        localButton.setName(LOCAL_COMPONENT_NAME);
        remoteButton = new JRadioButton("On a remote computer");
        remoteButton.setName(REMOTE_COMPONENT_NAME);
        // Grouping makes the buttons exclusive, and with local preselected exactly one is always
        // selected, as getSelectedPlatform relies on.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(localButton);
        buttonGroup.add(remoteButton);

        // The offered entries are all values of the Platform enum.
        platformCombo = new JComboBox<>(Platform.values());
        platformCombo.setName(PLATFORM_DROPDOWN_NAME);
        // Called once here so the combo starts disabled, matching the preselected local option
        // before any click.
        updatePlatformEnabled();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Without these listeners, switching to remote would leave the combo disabled, because
        // only actionPerformed updates it.
        localButton.addActionListener(this);
        remoteButton.addActionListener(this);
    }

    @Override
    protected String getSubtitle() {
        return "Where is the profiled application located?";
    }

    // In console mode the current selection is kept without asking
    @Override
    public boolean promptUser(Console con) throws UserCanceledException {
        return true;
    }
}
