/*
 * The "JEE & Probes" settings panel, which holds two pages: built-in probes and custom probes.
 * createPages builds both with this panel as their settings parent and adds them. findPage
 * resolves BUILT_IN_ID to the built-in page and passes any other name to the base class.
 */
package com.zendeno.frontend.settings.probes;

import com.zendeno.frontend.settings.ProbeSettingsPanelBase;
import com.zendeno.frontend.window.BaseWindow;
import com.welneria.framework.gui.BaseDialog;
import com.sylanex.ui.widgets.SettingsPage;

/**
 * @view <b>JEE &amp; Probes</b>
 */
public class ProbesSettingsPanel extends ProbeSettingsPanelBase {
    /**
     * Unique page name that findPage maps to builtInPanel.
     */
    public static final String BUILT_IN_ID = "builtIn";
    
    private static final String SETTINGS_KEY = "zendeno.sessions.probes.settings";
    
    /**
     * Null until createPages runs; getBuiltInPanel returns it as it is.
     */
    private BuiltInProbesPanel builtInPanel;
    private CustomProbesPanel customPanel;
    
    public ProbesSettingsPanel(BaseDialog dialog, BaseWindow window) {
        super(dialog, window);
        
        init();
    }

    public BuiltInProbesPanel getBuiltInPanel() {
        return builtInPanel;
    }

    @Override
    protected String getHelpId() {
        return SETTINGS_KEY;
    }
    
    @Override
    protected String getPageTitle() {
        return "JEE & Probes";
    }
    
    @Override
    protected void createPages() {
        super.createPages();
        
        builtInPanel = new BuiltInProbesPanel(this);
        customPanel = new CustomProbesPanel(this);
        addPage("Built-In Probes", builtInPanel);
        addPage("Custom Probes", customPanel);
        
        // The page container is given the name "probeSettings" after both pages are added.
        getPageContainer().setName("probeSettings");
    }

    @Override
    protected SettingsPage findPage(String uniqueName) {
        if (BUILT_IN_ID.equals(uniqueName)) {
            return builtInPanel;
        }
        return super.findPage(uniqueName);
    }
}
