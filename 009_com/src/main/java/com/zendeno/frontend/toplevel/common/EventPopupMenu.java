/*
 * Context menu for event views that adds chosen filters to the main frame's filter settings and
 * reapplies them, checks existing filters against the session configuration, and offers an entry
 * for the global filters action.
 */
package com.zendeno.frontend.toplevel.common;

import com.zendeno.core.heap.ViewFilter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.base.view.ContextMenuSupport;
import com.zendeno.frontend.stacktrace.SessionManager;
import com.zendeno.model.SessionConfig;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class EventPopupMenu extends ContextMenuSupport<FrontendFrame> implements SessionManager.FilterCallback {
    private JMenuItem globalFiltersItem;

    public EventPopupMenu(FrontendFrame mainFrame) {
        super(mainFrame);
    }

    @Override
    protected void setupItems() {
        super.setupItems();

        // The item reuses the main frame's global filters action but shows its own text, with no
        // tooltip or icon.
        globalFiltersItem = new JMenuItem(getMainFrame().getGlobalFiltersAction());
        globalFiltersItem.setText(CommonViewsMessages.getString("show.global.filters.action"));
        globalFiltersItem.setToolTipText(null);
        globalFiltersItem.setIcon(null);
    }

    // ContextMenuSupport abstraction

    @Override
    protected void addFilter(ViewFilter filter) {
        FrontendFrame mainFrame = getMainFrame();
        mainFrame.getFilterSettings().addFilter(filter);
        // Filters are reapplied right after adding so the view reflects the new filter at once.
        mainFrame.applyFilters();
    }

    @Override
    protected boolean containsFilter(List<String> objectIds) {
        SessionConfig conf = getMainFrame().getSessionConf();
        // Without a session configuration, no filter is reported as present.
        if (conf != null) {
            return conf.getViewFilters().matches(getCategory(), objectIds);
        } else {
            return false;
        }
    }

    // JPopupMenu support

    @Override
    protected void populate(JPopupMenu menu) {
        // The global filters entry goes first, after a separator, followed by the inherited items.
        if (globalFiltersItem.isVisible()) {
            menu.addSeparator();
            menu.add(globalFiltersItem);
        }
        super.populate(menu);
    }

    // SessionManager.FilterCallback callback

    @Override
    public boolean isFiltered(String objectId) {
        return getMainFrame().getFilterSettings().isFiltered(objectId);
    }
}
