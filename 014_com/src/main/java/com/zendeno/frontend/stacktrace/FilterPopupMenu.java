/*
 * Connects the shared call-tree filter panel to a SessionFrame. Choosing a class filter stores it
 * in the frame's controller and then notifies the frame's listeners. Edited filter lists are
 * submitted to the session configuration under the panel's current key, and class matching is
 * answered by the controller. When the popup menu is built, a separator and a "Show Global
 * Filters" item are placed before the superclass's entries, but only while that item is visible.
 */
package com.zendeno.frontend.stacktrace;

import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.CallTreeFilterPanel;
import com.zendeno.frontend.widgets.ViewFilterPanel;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FilterPopupMenu extends CallTreeFilterPanel<SessionFrame> implements
        ViewFilterPanel.ViewFilterMatcher {
    
    private JMenuItem showGlobalFiltersItem;

    public FilterPopupMenu(SessionFrame frame) {
        super(frame);
    }
    
    @Override
    protected void initComponents() {
        super.initComponents();
        // The item fires the frame's create action, but its text is replaced and the action's
        // tooltip and icon are cleared, so the menu shows only this label.
        showGlobalFiltersItem = new JMenuItem(getTarget().getCreateAction());
        showGlobalFiltersItem.setText("Show Global Filters");
        showGlobalFiltersItem.setToolTipText(null);
        showGlobalFiltersItem.setIcon(null);
    }

    @Override
    protected void applyCallTreeFilter(ClassSelection callTreeFilter) {
        SessionFrame mainFrame = getTarget();
        // The selection is stored before listeners are notified, so they read the new filter.
        mainFrame.getController().setSelection(callTreeFilter);
        mainFrame.notifyListeners();
    }

    @Override
    protected boolean submitFilters(List<String> filters) {
        return getTarget().getSessionConf().getFilters().submit(getCurrentKey(), filters);
    }
    
    @Override
    protected void decorateMenu(JPopupMenu menu) {
        if (showGlobalFiltersItem.isVisible()) {
            menu.addSeparator();
            menu.add(showGlobalFiltersItem);
        }
        super.decorateMenu(menu);
    }

    @Override
    public boolean matches(String className) {
        return getTarget().getController().isIncluded(className);
    }

}
