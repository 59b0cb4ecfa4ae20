/*
 * Frontend panel that adds a menu item for the session's global filters action to its popup, and
 * serves as an item filter by passing name matching to the session's filter settings. Sort order
 * changes and filter acceptance also go through the owning session: its filter settings and its
 * agent config.
 */
package com.zendeno.frontend.dump.ui;

import com.zendeno.config.AgentConfig;
import com.zendeno.core.model.TreeSortOrder;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.FrontendPanel;
import com.zendeno.frontend.export.TableModelSource;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class GlobalFiltersMenu extends FrontendPanel<FrontendSession> implements TableModelSource.ItemFilter {
    
    private JMenuItem filtersItem;
    
    public GlobalFiltersMenu(FrontendSession context) {
        super(context);
    }
    
    @Override
    protected void setupActions() {
        super.setupActions();
        
        // The item wraps the session's global filters action but takes its own text and drops the
        // action's tooltip and icon.
        filtersItem = new JMenuItem(getOwner().getGlobalFiltersAction());
        filtersItem.setText(DumpMessages.getString("show.global.filters.action"));
        filtersItem.setToolTipText(null);
        filtersItem.setIcon(null);
    }
    
    protected void applySortOrder(TreeSortOrder sortOrder) {
    	FrontendSession s = getOwner();
        // After the sort order is stored, filtersChanged tells the session to act on it.
        s.getFilterSettings().setSortOrder(sortOrder);
        s.filtersChanged();
    }
    
    @Override
    protected boolean acceptsFilters(List<String> filters) {
    	AgentConfig conf = getOwner().getSessionConf();
		// Without a session config, no filter list is accepted.
		return conf != null ? conf.getFilterConfig().hasFilters(getViewKey(), filters) : false;
    }
    
    @Override
    protected void addPopupItems(JPopupMenu popupMenu) {
        // The separator and item are added ahead of the inherited items, and only while the item
        // is visible.
        if (filtersItem.isVisible()) {
        	popupMenu.addSeparator();
            popupMenu.add(filtersItem);
        }
        super.addPopupItems(popupMenu);
    }
    
    @Override
    public boolean matches(String name) {
    	return getOwner().getFilterSettings().matches(name);
    }
}
