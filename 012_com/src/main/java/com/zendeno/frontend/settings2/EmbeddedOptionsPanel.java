/*
 * A settings tab with two check boxes that mirror the embedded JVMPI and interpreted-mode flags in
 * the shared JvmRegistry. onCreated copies the registry values into the boxes, and isInputValid
 * copies them back, so this panel writes to the registry only from isInputValid.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.ValidatingPanel;
import com.zendeno.frontend.settings.AppServices;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class EmbeddedOptionsPanel extends ValidatingPanel {

    private static final String EMBEDDED_OPTIONS_HELP_KEY = "zendeno.generalSettings.embeddedOptions";

    private JCheckBox jvmpiCheckBox;
    private JCheckBox interpretedCheckBox;

    public EmbeddedOptionsPanel(GeneralSettingsDialog parentDialog) {
        super(parentDialog);
        initialize();
    }

    /**
     * Passes a null parent and, unlike the other constructor, does not call initialize, so no
     * check boxes or layout are created.
     */
    public EmbeddedOptionsPanel() {
        super(null);
    }

    protected void onCreated() {
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();
        jvmpiCheckBox.setSelected(jvmRegistry.getEmbeddedUseJvmpiFor15());
        interpretedCheckBox.setSelected(jvmRegistry.getEmbeddedUseInterpreted());
    }

    /**
     * Validation here always succeeds; the method stores the two check box states into the
     * registry before returning true.
     */
    public boolean isInputValid() {
        /*
         * update the registry
         */
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();
        jvmRegistry.setEmbeddedUseJvmpiFor15(jvmpiCheckBox.isSelected());
        jvmRegistry.setEmbeddedUseInterpreted(interpretedCheckBox.isSelected());
        return true;
    }

    protected void initialize() {
        createCheckBoxes();
        layoutCheckBoxes();
    }

    private void createCheckBoxes() {
        jvmpiCheckBox = new JCheckBox("Use deprecated JVMPI for Java 1.5");
        interpretedCheckBox = new JCheckBox("Profile in interpreted mode");
    }

    /**
     * The options panel sits in the top row and stretches horizontally; an empty JPanel below it
     * gets weighty 1, takes all spare height and so keeps the options pinned to the top.
     */
    private void layoutCheckBoxes() {
        FrontendUtil.enableHelp(this, EMBEDDED_OPTIONS_HELP_KEY);
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // gridx 0 with a RELATIVE gridy stacks each added component in a new row under the
        // previous one.
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(createOptionsPanel(), gbc);
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(new JPanel(), gbc);
    }

    private JPanel createOptionsPanel() {
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("JRE Options"), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1;
        optionsPanel.add(jvmpiCheckBox, gbc);
        optionsPanel.add(interpretedCheckBox, gbc);
        return optionsPanel;
    }

}
