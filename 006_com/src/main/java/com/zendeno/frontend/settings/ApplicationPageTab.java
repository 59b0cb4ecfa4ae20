package com.zendeno.frontend.settings;

import com.welneria.framework.gui.Page;
import com.zendeno.frontend.sessionsettings.ApplicationSettingsPage;

import javax.swing.Icon;

/**
 * Tab whose page is a ApplicationSettingsPage, created for the owning settings dialog and its owner
 * frame.
 */
class ApplicationPageTab extends AbstractSettingsTab {
    final SessionSettingsPage settingsPage;

    ApplicationPageTab(SessionSettingsPage owner, String internal, Icon icon, String caption) {
        super(owner, internal, icon, caption);
        this.settingsPage = owner;
    }

    protected ProfilingSettingsDialog createLoadingPanel() {
        return new ApplicationSettingsPage(settingsPage, settingsPage.owner);
    }

    @Override
    protected Page createPage() {
        return createLoadingPanel();
    }
}
