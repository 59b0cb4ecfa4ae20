/*
 * Provides the filter settings panel with three tabs: filter definition, exceptional methods and
 * ignored methods. Each tab receives this panel as its parent and uses it to reach the shared
 * settings. findPage resolves DEFINE_ID to the definition tab itself and passes any other id to
 * the superclass lookup.
 */
package com.zendeno.frontend.filters;

import com.sylanex.widgets.OwnedDialog;
import com.sylanex.widgets.TabPage;
import com.zendeno.frontend.settings.ProbeSettingsPanelBase;
import com.zendeno.frontend.window.BaseWindow;

public class FilterSettingsPanel extends ProbeSettingsPanelBase {
    /**
     * Public page id so that callers can ask findPage for the filter definition tab.
     */
    public static final String DEFINE_ID = "define";

    private static final String SETTINGS_KEY = "zendeno.sessions.filters.settings";

    private DefineFiltersPanel defineTab;
    private ExceptionalMethodsPanel exceptionalTab;
    private IgnoredMethodsPanel ignoredTab;

    public FilterSettingsPanel(OwnedDialog parentWindow, BaseWindow sessionState) {
        super(parentWindow, sessionState);
        initTabs();
    }

    @Override
    protected String getSettingsKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected String getTitle() {
        return "Filter Settings";
    }

    @Override
    protected void createTabs() {
        super.createTabs();
        // Tabs are added in creation order, which is the order they appear in the panel.
        defineTab = new DefineFiltersPanel(this);
        exceptionalTab = new ExceptionalMethodsPanel(this);
        ignoredTab = new IgnoredMethodsPanel(this);
        addTab("Define Filters", defineTab);
        addTab("Exceptional methods", exceptionalTab);
        addTab("Ignored methods", ignoredTab);
    }

    public DefineFiltersPanel getDefineTab() {
        return defineTab;
    }

    @Override
    protected TabPage findPage(String p_id) {
        // Only "define" is resolved here. Unknown ids fall through to the base class.
        if (DEFINE_ID.equals(p_id)) {
            return defineTab;
        }
        return super.findPage(p_id);
    }
}
