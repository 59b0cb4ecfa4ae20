/*
 * Tab whose page is a TriggerSettingsPanel built for the session settings dialog and its owner
 * frame; like the other tabs, it gets the dialog's session on initialization.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.Page;
import com.zendeno.frontend.triggers.TriggerSettingsPanel;

import javax.swing.Icon;

class TriggersPageTab extends AbstractSettingsTab {
    final SessionSettingsPage settingsPage;

    TriggersPageTab(SessionSettingsPage owner, String internal, Icon icon, String caption) {
        super(owner, internal, icon, caption);
        this.settingsPage = owner;
    }

    protected ProfilingSettingsDialog createLoadingPanel() {
        return new TriggerSettingsPanel(settingsPage, settingsPage.owner);
    }

    @Override
    protected Page createPage() {
        return createLoadingPanel();
    }
}
