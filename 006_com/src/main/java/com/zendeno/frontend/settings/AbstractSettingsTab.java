/*
 * Base tab of the session settings dialog: every page a tab initializes must be a
 * ProfilingSettingsDialog, and it receives the dialog's current session before the base page setup
 * runs.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.Page;
import com.welneria.framework.gui.PageEntry;

import javax.swing.Icon;

abstract class AbstractSettingsTab extends PageEntry {
    final SessionSettingsPage owner;

    protected AbstractSettingsTab(SessionSettingsPage owner, String internal, Icon icon, String caption) {
        super(owner, internal, icon, caption);
        this.owner = owner;
    }

    protected void addPage(ProfilingSettingsDialog dialog) {
        dialog.setSession(owner.session);
        super.initPage(dialog);
    }

    @Override
    protected void initPage(Page panel) {
        addPage((ProfilingSettingsDialog) panel);
    }
}
