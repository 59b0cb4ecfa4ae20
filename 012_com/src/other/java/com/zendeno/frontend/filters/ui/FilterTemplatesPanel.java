/*
 * Entry dialog for filter templates that gives the base dialog its item names in singular and
 * plural, the filters icon from SessionSettingsDialog, and its help key.
 */
package com.zendeno.frontend.filters.ui;

import com.app.ui.BaseDialog;
import com.A.A.B.chooser.EntryDialog;
import com.zendeno.frontend.classpath.SessionSettingsDialog;
import com.zendeno.frontend.filters.model.FilterTemplate;

import javax.swing.Icon;

public class FilterTemplatesPanel extends EntryDialog<FilterTemplate> {
    private static final String TEMPLATES_KEY = "zendeno.sessions.filters.templates";

    public FilterTemplatesPanel(BaseDialog parent) {
        super(parent);
    }

    protected String getItemName(boolean plural) {
        return plural ? "filter templates" : "filter template";
    }

    protected Icon getDialogIcon() {
        return SessionSettingsDialog.FILTERS_ICON;
    }

    protected String getHelpKey() {
        return TEMPLATES_KEY;
    }
}
