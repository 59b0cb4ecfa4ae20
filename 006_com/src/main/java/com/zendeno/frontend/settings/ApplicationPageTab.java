package com.zendeno.frontend.settings;

import com.welneria.framework.gui.Page;
import com.zendeno.frontend.settings.application.SessionSettingsTab;

import javax.swing.Icon;

/**
 * Tab whose page is a SessionSettingsTab, created for the owning settings dialog and its owner
 * frame.
 */
class ApplicationPageTab extends AbstractSettingsTab {
    final SessionSettingsPage settingsPage;

    ApplicationPageTab(SessionSettingsPage owner, String internal, Icon icon, String caption) {
        super(owner, internal, icon, caption);
        this.settingsPage = owner;
    }

    protected ProfilingSettingsDialog createLoadingPanel() {
        return new SessionSettingsTab(settingsPage, settingsPage.owner);
    }

    @Override
    protected Page createPage() {
        return createLoadingPanel();
    }
}
