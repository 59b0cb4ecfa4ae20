/*
 * Settings dialog for filters with two tabs, one to define filters and one showing them as a
 * read-only package tree. layoutDialog creates both tabs, getDefineTab lets the tree tab read the
 * current filters, and findPage maps the path "view" to the tree tab.
 */
package com.zendeno.frontend.sessions.filters;

import com.app.ui.BaseDialog;
import com.app.ui.ValidatingPanel;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.classpath.SettingsDialog;

public class FilterSettingsPage extends SettingsDialog {
    public static final String VIEW_TAB = "view";
    private static final String SETTINGS_KEY = "zendeno.sessions.filters.settings";

    private FilterDefinePanel defineTab;
    private FilterTreeView treeTab;

    public FilterSettingsPage(BaseDialog dlg, GraphModel graphModel) {
        super(dlg, graphModel);
        buildDialog();
    }

    protected String getHelpKey() {
        return SETTINGS_KEY;
    }

    protected String getDialogTitle() {
        return "Filter Settings";
    }

    @Override
    protected void layoutDialog() {
        super.layoutDialog();

        // The define tab is created before the tree tab; the tree tab reads it back through
        // getDefineTab each time it is shown.
        defineTab = new FilterDefinePanel(this);
        treeTab = new FilterTreeView(this);

        addTab("Define Filters", defineTab);
        addTab("View Filter Tree", treeTab);
    }

    public FilterDefinePanel getDefineTab() {
        return defineTab;
    }

    @Override
    protected ValidatingPanel findPage(String nodePath) {
        if(VIEW_TAB.equals(nodePath)) {
            return treeTab;
        }
        return super.findPage(nodePath);
    }
}
