/*
 * Tab for one configuration category, whose page is a ProbesPage built for that category, the
 * session settings dialog and the dialog's owner frame.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.Page;
import com.zendeno.frontend.probes.ProbesPage;
import com.zendeno.settings.ConfigCategory;

import javax.swing.Icon;

class CategoryPageTab extends AbstractSettingsTab {
    /**
     * Category handed to the ProbesPage each time this tab creates its page.
     */
    final ConfigCategory category;
    final SessionSettingsPage settingsPage;

    CategoryPageTab(SessionSettingsPage owner, String internal, Icon icon, String caption, ConfigCategory category) {
        super(owner, internal, icon, caption);
        this.category = category;
        this.settingsPage = owner;
    }

    protected ProfilingSettingsDialog createLoadingPanel() {
        return new ProbesPage(settingsPage, settingsPage.owner, category);
    }

    @Override
    protected Page createPage() {
        return createLoadingPanel();
    }
}
