/*
 * Page callback that, once the page is ready, treats it as a FilterSettingsPanel and refreshes its
 * filter tree.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.Page;
import com.welneria.framework.gui.PageCallback;
import com.zendeno.frontend.filters.FilterSettingsPanel;

class TreeRefreshListener implements PageCallback {

    TreeRefreshListener(SessionStartupDialog dlg) {

    }

    @Override
    public void onPageReady(Page page) {
        FilterSettingsPanel panel = (FilterSettingsPanel) page;
        panel.getDefineFilters().getFilterTree().refresh();
    }

}
