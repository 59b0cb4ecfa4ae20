/*
 * Tab whose page is a TemplateSettingsDialog built for the session settings dialog and its owner
 * frame; the page receives the dialog's session when the base tab initializes it.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.Page;
import com.zendeno.frontend.profiling.TemplateSettingsDialog;

import javax.swing.Icon;

class ProfilingPageTab extends AbstractSettingsTab {
    final SessionSettingsPage settingsPage;

    ProfilingPageTab(SessionSettingsPage owner, String internal, Icon icon, String caption) {
        super(owner, internal, icon, caption);
        this.settingsPage = owner;
    }

    protected ProfilingSettingsDialog createLoadingPanel() {
        return new TemplateSettingsDialog(settingsPage, settingsPage.owner);
    }

    @Override
    protected Page createPage() {
        return createLoadingPanel();
    }
}
