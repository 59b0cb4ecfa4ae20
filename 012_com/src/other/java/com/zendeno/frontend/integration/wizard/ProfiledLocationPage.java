/*
 * Builds a wizard page that asks whether the profiled application runs locally or on a remote
 * computer, and if remote, on which platform. The two radio buttons send their action events back
 * to this page. Those events only switch the platform combo box on or off and are not forwarded.
 * getRemotePlatform() turns the current state into either null or the chosen Platform.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.platform.Platform;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Where is the profiled application.
 */
public class ProfiledLocationPage extends IntegrationItem
{
    private static final String  className    = ProfiledLocationPage.class.getName();

    private JRadioButton localRadio;
    private JRadioButton remoteRadio;
    private ButtonGroup  locationGroup;

    /**
     * Filled with every Platform value. It is enabled only while the remote radio button is
     * selected.
     */
    private JComboBox    remotePlatformSelector;

    private static final String introText =
        "The profiled application can either run on this computer or on a remote computer."+
        " If the \"remote computer\" option is selected, ZendeNo must be installed on that computer.\n";

    public ProfiledLocationPage(WizardDialog dialog)
    {
        super(dialog, className);

        initPage();
    }

    /**
     * Radio clicks are handled entirely here and never reach the superclass. All other events,
     * such as the wizard buttons, are passed up.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        if (src == localRadio || src == remoteRadio) {
            updatePlatformSelector();
        }
        else {
            super.actionPerformed(e);
        }
    }

    /**
     * Return the remote platform if "Running on remote computer" is
     * selected.
     * @return the platform of the remote computer, or null if the application is running on this computer.
     */
    public Platform getRemotePlatform()
    {
        // While the local option is selected, null is returned even if a platform is still shown
        // in the disabled combo box.
        if (localRadio.isSelected()) {
            return null;
        }
        else {
            return (Platform)remotePlatformSelector.getSelectedItem();
        }
    }

    /**
     * Lays out a two-column grid. The label and the two radio buttons span the full width, and an
     * indented label and the combo box share one row. The method ends by restoring a full span on
     * a new row.
     */
    protected void layoutComponents(GridBagConstraints c)
    {
        addDescription(introText, c);

        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        add(new JLabel("The profiled application is located:"), c);

        c.gridy++;
        c.insets.top = 15;
        add(localRadio, c);

        c.gridy++;
        c.insets.top = 0;
        add(remoteRadio, c);

        c.gridy++;
        c.gridwidth = 1;
        c.weighty = 0;
        // The indent is added only for the label and removed right after, so the combo box and
        // later rows are not shifted.
        c.insets.left += indent;
        c.gridx = 0;
        c.weightx = 0;
        add(new JLabel("Platform of the remote computer: "), c);
        c.insets.left -= indent;

        c.weightx = 1;
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(remotePlatformSelector, c);

        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
    }

    /**
     * Must match the two columns used for the platform row.
     */
    protected int getGridColumns()
    {
        return 2;
    }

    protected void createComponents()
    {
        super.createComponents();

        localRadio  = new JRadioButton("On this computer", true);
        remoteRadio = new JRadioButton("On a remote computer");

        locationGroup = new ButtonGroup();
        locationGroup.add(localRadio);
        locationGroup.add(remoteRadio);

        remotePlatformSelector = new JComboBox(Platform.values());

        // Called once here so the combo box starts disabled, matching the default local selection,
        // before any radio event has fired.
        updatePlatformSelector();
    }

    /**
     * The radio buttons are registered only in addListeners. Their clicks reach actionPerformed
     * only after this runs.
     */
    protected void addListeners()
    {
        super.addListeners();

        localRadio.addActionListener(this);
        remoteRadio.addActionListener(this);
    }

    protected String getPageTitle()
    {
        return "Where is the profiled application located?";
    }

    private void updatePlatformSelector()
    {
        remotePlatformSelector.setEnabled(remoteRadio.isSelected());
    }

}
