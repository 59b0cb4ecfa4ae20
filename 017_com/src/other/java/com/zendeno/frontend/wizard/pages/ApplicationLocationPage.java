/*
 * Wizard page that asks whether the profiled application runs on this computer or on a remote one,
 * and for a remote run, which platform. The two radio buttons share a ButtonGroup, so exactly one
 * is selected, and each of their action events re-runs updatePlatformEnabled so the platform combo
 * is usable only for the remote choice. Events from any other source go to the superclass handler.
 * Callers read the result through getPlatform, where null means local.
 */
package com.zendeno.frontend.wizard.pages;

import com.common.util.platform.RemotePlatform;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.wizard.integration.WizardPage;
import com.zendeno.frontend.wizard.integration.WizardContext;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class ApplicationLocationPage extends WizardPage {
    private static final String CLASS_NAME = ApplicationLocationPage.class.getName();

    private JRadioButton localRadio;
    private JRadioButton remoteRadio;
    private ButtonGroup radioGroup;
    private JComboBox platformCombo;

    private static final String DESCRIPTION = "The profiled application can either run on this computer " +
            "or on a remote computer. If the \"remote computer\" option is selected, ZendeNo must be installed on that computer.\n";

    public ApplicationLocationPage(WizardContext context) {
        super(context, CLASS_NAME);
        initialize();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        final Object source = evt.getSource();
        // Only the two radio buttons are handled here; navigation buttons and other sources fall
        // through to the superclass so its behaviour is kept.
        if (source == localRadio || source == remoteRadio) {
            updatePlatformEnabled();            
        } else
            super.actionPerformed(evt);
    }

    /**
     * Null stands for the local choice, so callers must test for null before using the platform;
     * otherwise the cast relies on the combo holding only RemotePlatform items.
     */
    public RemotePlatform getPlatform() {
        if (localRadio.isSelected())
            return null;
        return (RemotePlatform) platformCombo.getSelectedItem();
    }

    @Override
    protected void layoutComponents(GridBagConstraints c) {
        addDescription(DESCRIPTION, c);

        c.anchor = GridBagConstraints.WEST;

        c.fill = GridBagConstraints.NONE;
        add(new JLabel("The profiled application is located:"), c);
        ++c.gridy;

        // The extra top inset separates the radio pair from the label above; it is reset to 0
        // before the second radio so both options sit together.
        c.insets.top = 15;
        add(localRadio, c);
        ++c.gridy;

        c.insets.top = 0;
        add(remoteRadio, c);
        ++c.gridy;

        // The platform row uses one column per cell, and the label is indented by indentWidth to
        // place it under the remote option; the indent is removed right after so the combo and
        // later rows are not shifted.
        c.gridwidth = 1;
        c.weighty = 0;
        c.insets.left += indentWidth;

        c.gridx = 0;
        c.weightx = 0;
        add(new JLabel("Platform of the remote computer: "), c);
        c.insets.left -= indentWidth;

        c.weightx = 1;
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(platformCombo, c);
        ++c.gridy;
        c.gridx = 0;

        // Restores the two-column span declared by getLayoutColumns for whatever is laid out after
        // these rows.
        c.gridwidth = 2;
    }

    @Override
    protected int getLayoutColumns() {
        return 2;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Local starts selected, so the updatePlatformEnabled call at the end leaves the combo
        // disabled until the remote option is chosen.
        localRadio = new JRadioButton("On this computer", true);
        remoteRadio = new JRadioButton("On a remote computer");
        radioGroup = new ButtonGroup();
        radioGroup.add(localRadio);
        radioGroup.add(remoteRadio);

        platformCombo = new JComboBox(RemotePlatform.PLATFORMS);

        updatePlatformEnabled();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        localRadio.addActionListener(this);
        remoteRadio.addActionListener(this);
    }

    @Override
    protected String getTitle() {
        return "Where is the profiled application located?";
    }

    private void updatePlatformEnabled() {
        platformCombo.setEnabled(remoteRadio.isSelected());
    }

    /**
     * Console mode asks nothing and accepts at once, leaving the radio buttons at their current
     * selection.
     */
    @Override
    public boolean runConsoleWizard(Console console) throws UserCanceledException {
        return true;
    }
}
