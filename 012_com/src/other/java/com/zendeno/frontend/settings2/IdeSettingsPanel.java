/*
 * Wraps an IdeIntegrationPanel in a titled border with a help key and always accepts input. A
 * stretching filler row keeps the integration panel at the top of the available height.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.LookAndFeelUtils;
import com.app.ui.ValidatingPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class IdeSettingsPanel extends ValidatingPanel {

    private static final String HELP_KEY = "zendeno.generalSettings.ide";

    private IdeIntegrationPanel ideIntegrationPanel;

    public IdeSettingsPanel(GeneralSettingsDialog dialog) {
        super(dialog);
        initialize();
    }

    /**
     * Passes a null dialog and skips initialize, so no integration panel exists until initialize
     * is called.
     */
    public IdeSettingsPanel() {
        super(null);
    }

    public boolean isInputValid() {
        return true;
    }

    protected void initialize() {
        createIdePanel();
        layoutPanel();
    }

    private void createIdePanel() {
        // The owner from ValidatingPanel becomes the parent component for the integration install
        // calls.
        ideIntegrationPanel = new IdeIntegrationPanel(getOwner());
        LookAndFeelUtils.setTitledBorder(ideIntegrationPanel, "IDE Integration");
    }

    private void layoutPanel() {
        FrontendUtil.enableHelp(this, HELP_KEY);
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(ideIntegrationPanel, gbc);
        // The empty filler panel gets all the extra vertical weight, which pins the integration
        // panel to the top.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(new JPanel(), gbc);
    }
}
