/*
 * Settings page that hosts an IdeChooserPanel under an "IDE Integration" title and pins it to the
 * top of the page. It stores nothing on save, since the chooser runs the install and saves the
 * configuration itself.
 */
package com.zendeno.frontend.settings2;

import com.sylanex.gui.widgets.BaseSettingsPanel;
import com.sylanex.widgets.ScreenUtils;
import com.zendeno.frontend.GuiHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class IdeIntegrationPanel extends BaseSettingsPanel {
    private static final String KEY = "zendeno.generalSettings.ide";

    private IdeChooserPanel ideChooser;

    /**
     * Builds the GUI right away; the no-arg constructor skips initGui, so no chooser is created
     * there.
     */
    public IdeIntegrationPanel(GeneralSettingsDialog dialog) {
        super(dialog);
        initGui();
    }

    public IdeIntegrationPanel() {
        super(null);
    }

    @Override
    public boolean save() {
        // Nothing to persist here, so accepting the dialog never fails on this page.
        return true;
    }

    protected void initGui() {
        createIdeChooser();
        layoutComponents();
    }

    private void createIdeChooser() {
        // The owner component receives the wait cursor and is handed to the installer.
        ideChooser = new IdeChooserPanel(getOwnerComponent());
        ScreenUtils.setTitle(ideChooser, "IDE Integration");
    }

    private void layoutComponents() {
        GuiHelper.enableHelp(this, KEY);

        setLayout(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // RELATIVE places each added component in the next row of column 0.
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(ideChooser, gbc);

        // The empty filler panel takes all spare height, so the chooser stays at the top instead
        // of being centred.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(new JPanel(), gbc);
    }
}
