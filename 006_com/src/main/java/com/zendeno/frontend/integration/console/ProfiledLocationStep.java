/*
 * Asks whether the profiled application runs on this machine or on a remote one and, if remote, on
 * which platform. Two radio buttons in a ButtonGroup choose the location. Each click re-runs
 * updatePlatformState, so the platform box is enabled only for the remote choice.
 * getSelectedPlatform folds both answers into one value, where null means local. The components
 * are built in initialize, wired in addListeners and laid out in createContent.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.Platform;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ProfiledLocationStep extends WizardPage {
    private static final String PAGE_ID = ProfiledLocationStep.class.getName();

    private JRadioButton localButton, remoteButton;
    private ButtonGroup locationGroup;
    private JComboBox platformBox;

    public ProfiledLocationStep(WizardContext wizardContext) {
        super(wizardContext, PAGE_ID);
        setupGui();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Radio clicks only refresh the enabled state and are not passed to WizardPage, so they
        // never count as navigation.
        if (source == localButton || source == remoteButton) {
            updatePlatformState();
        } else
            super.actionPerformed(e);
    }

    public Platform getSelectedPlatform() {
        // The combo box choice is ignored while local is selected. A platform picked before
        // switching back to local is therefore not returned.
        return localButton.isSelected() ? null : (Platform)platformBox.getSelectedItem();
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]para[][][]"));
        panel.add(new WrappingTextLabel("The profiled application can either run on this computer or on a remote computer. If the \"remote computer\" option is " +
                "selected, ZendeNo must be installed on that computer."), "growx");
        panel.add(new JLabel("The profiled application is located:"));
        panel.add(localButton);
        panel.add(remoteButton);
        panel.add(SwingUtils.bindEnabledState(new JLabel("Platform of the remote computer:"), platformBox), "split, gapleft " + radioWidth);
        panel.add(platformBox, "growx");
        return panel;
    }

    @Override
    protected void initialize() {
        super.initialize();
        localButton = new JRadioButton("On this computer", true);
        localButton.setName("local");
        remoteButton = new JRadioButton("On a remote computer");
        remoteButton.setName("remote");
        locationGroup = new ButtonGroup();
        locationGroup.add(localButton);
        locationGroup.add(remoteButton);
        platformBox = new JComboBox(Platform.values());
        // The box starts disabled, matching the preselected local button.
        updatePlatformState();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        localButton.addActionListener(this);
        remoteButton.addActionListener(this);
    }

    @Override
    protected String getHeading() {
        return "Where is the profiled application located?";
    }

    private void updatePlatformState() {
        platformBox.setEnabled(remoteButton.isSelected());
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        // No console prompt is given, so the buttons keep their initial state. In console mode
        // getSelectedPlatform gives null unless the selection is changed elsewhere.
        return true;
    }
}
