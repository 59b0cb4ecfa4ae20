/*
 * A settings tab that edits the list of JVM configurations and the default one through a
 * JvmListPanel. onCreated loads both from the JvmRegistry, and isInputValid writes them back only
 * after the list panel's own validation passes. The protected methods let a subclass change where
 * the data comes from, which component the list panel is attached to, and whether adding and
 * removing are allowed.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.ValidatingPanel;
import com.zendeno.frontend.settings.AppServices;
import com.zendeno.frontend.jvmsettings.JvmListPanel;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;

public class GeneralSettingsPanel extends ValidatingPanel {

    private static final String VM_HELP_KEY = "zendeno.generalSettings.vm";

    private JvmListPanel jvmPanel;

    public GeneralSettingsPanel(GeneralSettingsDialog parentDialog) {
        super(parentDialog);
        initialize();
    }

    public GeneralSettingsPanel() {
        super(null);
        initialize();
    }

    protected JvmListPanel getJvmPanel() {
        return jvmPanel;
    }

    private void initialize() {
        createJvmPanel();
        layoutPanel();
    }

    protected void onCreated() {
        super.onCreated();
        jvmPanel.setJvms(currentJvmConfigurations());
        jvmPanel.setDefaultJvmName(currentDefaultJvmConfigurationId());
    }

    /**
     * If validateEntries fails, the registry is left untouched and false is returned, so invalid
     * edits are not stored by this method.
     */
    public boolean isInputValid() {
        if (!jvmPanel.validateEntries())
            return false;
        /*
         * update the registry
         */
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();

        jvmRegistry.setJvmConfigurations(jvmPanel.getJvms());
        jvmRegistry.setDefaultJvmConfigurationId(jvmPanel.getDefaultJvmName());
        return true;
    }

    protected boolean isAddAllowed() {
        return true;
    }

    protected boolean isRemoveAllowed() {
        return true;
    }

    protected String currentDefaultJvmConfigurationId() {
        return AppServices.getInstance().getJvmRegistry().getDefaultJvmConfigurationId();
    }

    protected List<JvmConfig> currentJvmConfigurations() {
        return AppServices.getInstance().getJvmRegistry().getJvmConfigurations();
    }

    /**
     * Runs from the constructor through initialize, so an override executes before the subclass's
     * own field initializers have run.
     */
    protected void createJvmPanel() {
        jvmPanel = new JvmListPanel(this, getPanelComponent(), isAddAllowed(), isRemoveAllowed());
    }

    private void layoutPanel() {
        setLayout(new BorderLayout());
        add(jvmPanel, BorderLayout.CENTER);
        FrontendUtil.enableHelp(this, VM_HELP_KEY);
    }

    protected JComponent getPanelComponent() {
        return this;
    }

}
