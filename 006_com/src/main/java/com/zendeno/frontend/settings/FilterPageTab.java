/*
 * Tab whose page is a FilterSettingsPanel built for the session settings dialog and its owner
 * frame; the page gets the dialog's session when the base tab initializes it.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.Page;
import com.zendeno.frontend.filters.FilterSettingsPanel;

import javax.swing.Icon;

class FilterPageTab extends AbstractSettingsTab {
    final SessionSettingsPage settingsPage;

    FilterPageTab(SessionSettingsPage owner, String internal, Icon icon, String caption) {
        super(owner, internal, icon, caption);
        this.settingsPage = owner;
    }

    protected ProfilingSettingsDialog createLoadingPanel() {
        return new FilterSettingsPanel(settingsPage, settingsPage.owner);
    }

    @Override
    protected Page createPage() {
        return createLoadingPanel();
    }
}
