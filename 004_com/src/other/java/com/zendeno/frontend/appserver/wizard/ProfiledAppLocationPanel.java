/*
 * Asks whether the profiled application runs on this computer or on a remote one and, if remote,
 * on which platform. Two radio buttons in a ButtonGroup hold the answer. A combo over every
 * HostPlatform value is enabled only while the remote radio is selected. getSelectedPlatform turns
 * the choice into null for local, or into the chosen platform for remote.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.platform.HostPlatform;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ProfiledAppLocationPanel extends WizardPage {
    private final static String CLASS_NAME = ProfiledAppLocationPanel.class.getName();

    public static final String LOCAL_VALUE = "local";
    public static final String REMOTE_VALUE = "remote";
    public static final String PLATFORMS_DROPDOWN_NAME = "platformsDropdown";

    private JRadioButton localRadio, remoteRadio;
    private ButtonGroup radioGroup;
    private JComboBox<HostPlatform> platformsCombo;

    public ProfiledAppLocationPanel(WizardContext context) {
        super(context, CLASS_NAME);
        buildUi();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        // Radio clicks only toggle the platform combo and are not passed to super; events from
        // every other source are.
        if (source == localRadio || source == remoteRadio) {
            updatePlatformsEnabled();
        } else {
            super.actionPerformed(event);
        }
    }

    public HostPlatform getSelectedPlatform() {
        // Returns null for local. Otherwise it returns the platform the combo holds, which starts
        // as the first HostPlatform value.
        return localRadio.isSelected() ? null : (HostPlatform)platformsCombo.getSelectedItem();
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]para[][][]"));

        panel.add(new MultiLineLabel(FrontendMessages.getText("integration.platform.remote", "The profiled application can either run on this computer or on a remote computer. If the " +
                "\"remote computer\" option is selected, ZendeNo must be installed on that computer.")), "growx");

        panel.add(new JLabel(FrontendMessages.getMessage("profiled.application.location.label")));
        panel.add(localRadio);
        panel.add(remoteRadio);
        // The caption is bound to the combo's enabled state, so it greys out along with the combo.
        // split puts the caption and combo on one row, indented by the base page's gapLeftValue.
        panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("remote.platform.label")), platformsCombo), "split, gapleft " + gapLeftValue);
        panel.add(platformsCombo, "growx");

        return panel;
    }

    @Override
    protected void createControls() {
        super.createControls();

        // Local is preselected, so a page that is never changed reports no remote platform.
        localRadio = new JRadioButton(FrontendMessages.getMessage("on.this.computer.radio"), true);
        localRadio.setName(LOCAL_VALUE);
        remoteRadio = new JRadioButton(FrontendMessages.getMessage("on.remote.computer.radio"));
        remoteRadio.setName(REMOTE_VALUE);
        radioGroup = new ButtonGroup();
        radioGroup.add(localRadio);
        radioGroup.add(remoteRadio);
        platformsCombo = new JComboBox<HostPlatform>(HostPlatform.values());
        platformsCombo.setName(PLATFORMS_DROPDOWN_NAME);

        // Called once here to match the initial local selection, which leaves the combo disabled.
        updatePlatformsEnabled();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        localRadio.addActionListener(this);
        remoteRadio.addActionListener(this);
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("profiled.application.located.question.label");
    }

    private void updatePlatformsEnabled() {
        platformsCombo.setEnabled(remoteRadio.isSelected());
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        // Console mode asks nothing, so the local default stays in effect unless the radios are
        // changed elsewhere.
        return true;
    }
}
