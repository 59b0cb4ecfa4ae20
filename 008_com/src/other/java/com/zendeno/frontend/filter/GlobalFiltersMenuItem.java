/*
 * Filter selector bound to the main window that applies the chosen filter names as the window's
 * global filters and then refreshes its views. It also appends a "Show Global Filters" item,
 * backed by the window's global-filters action, to the split button's menu, and that item can be
 * shown or hidden.
 */
package com.zendeno.frontend.filter;

import com.jidesoft.swing.JideSplitButton;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.export.common.FilterSelector;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class GlobalFiltersMenuItem extends FilterSelector<MainWindow> {

    /**
     * Only assigned in initComponents, so setMenuItemVisible works only after that has run.
     */
    private JMenuItem menuItem;

    public GlobalFiltersMenuItem(MainWindow windowContext,
                                 JComponent component,
                                 boolean showMenuItem) {
        super(windowContext, component);
        setMenuItemVisible(showMenuItem);
    }

    public void setMenuItemVisible(boolean visible) {
        menuItem.setVisible(visible);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // Uses the window's global-filters action for behaviour but overrides its text and clears
        // its tooltip and icon.
        menuItem = new JMenuItem(getContext().getGlobalFiltersAction());
        menuItem.setText("Show Global Filters");
        menuItem.setToolTipText(null);
        menuItem.setIcon(null);
    }

    @Override
    protected void applyFilters(String[] filterNames) {
        MainWindow windowContext = getContext();
        // Stores the names in the window's filter config first, so the refresh after it sees the
        // new filters.
        windowContext.getFilterConfig().setFilterNames(filterNames);
        windowContext.refreshViews();
    }

    @Override
    protected boolean isFiltered(List<String> filterNames) {
        MainWindow windowContext = getContext();
        // Asks the window's stored filter settings whether this selector's id already holds the
        // given names.
        return windowContext.getSettings2().getFilterSettings().containsFilters(
                getFilterId(), filterNames);
    }

    @Override
    protected void addMenuItems(JideSplitButton btn) {
        super.addMenuItems(btn);
        // The menu item goes after whatever items the superclass adds.
        btn.add(menuItem);
    }
}
