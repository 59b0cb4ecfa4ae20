/*
 * Filter panel for the global class filters. It adds a menu item bound to the owner's
 * global-filter action and publishes applied filter specs on the event bus before notifying the
 * context. Filter lists are stored in the session's global filters. Class names are matched by
 * asking the event bus.
 */
package com.zendeno.frontend.bookmarks;

import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.CpuFilterPanel;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.settings.SessionConfig2;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class GlobalFilterView extends CpuFilterPanel<FrontendContext> implements ViewFilterPanel.FilterListener {
    private JMenuItem globalFiltersItem;

    public GlobalFilterView(FrontendContext model) {
        super(model);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // The item reuses the owner's action but takes its text from the common messages and
        // clears the tooltip and icon.
        globalFiltersItem = new JMenuItem(getOwner().getGlobalFiltersAction());
        globalFiltersItem.setText(CommonMessages.getString("show.global.filters.action")); //$NON-NLS-1$
        globalFiltersItem.setToolTipText(null);
        globalFiltersItem.setIcon(null);
    }

    @Override
    protected void applyFilterSpec(ViewFilter spec) {
        FrontendContext model = getOwner();
        model.getEventBus().publish(spec);
        // The spec is already on the bus when the context is told that the filters changed.
        model.notifyFiltersChanged();
    }

    @Override
    protected boolean applyFilterList(List<String> list) {
        SessionConfig2 conf = getOwner().getSessionConf();
        // Without a session config nothing is stored and the method reports false.
        if (conf != null) {
            return conf.getGlobalFilters().setFilterList(getFilterKey(), list);
        }
        return false;
    }

    @Override
    protected void addMenuItems(JPopupMenu popupMenu) {
        // The separator and item are added only while the item is visible, and always ahead of the
        // inherited menu items.
        if (globalFiltersItem.isVisible()) {
            popupMenu.addSeparator();
            popupMenu.add(globalFiltersItem);
        }
        super.addMenuItems(popupMenu);
    }

    @Override
    public boolean matchesFilter(String className) {
        return getOwner().getEventBus().matchesFilter(className);
    }
}
