/*
 * Footer split-button menu that adds a "Show Global Filters" item bound to the frontend's global
 * filters action. In global mode it writes the chosen selections into the frontend's filter
 * settings and refreshes the frontend. The frontend window's dialogs decide whether a selection is
 * accepted.
 */
package com.zendeno.frontend.panels;

import com.jidesoft.swing.JideSplitButton;
import com.zendeno.frontend.components.views.FooterHost;
import com.zendeno.frontend.Frontend;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class GlobalFiltersMenu extends FooterHost<Frontend> {
    private JMenuItem globalFiltersItem;

    public GlobalFiltersMenu(Frontend frontend, JComponent component, boolean b) {
        super(frontend, component);
        // globalFiltersItem is created in initComponents, so that method must have run by this
        // point or this call fails.
        setItemVisible(b);
    }

    public void setItemVisible(boolean b) {
        globalFiltersItem.setVisible(b);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        globalFiltersItem = new JMenuItem(getFrontend().getGlobalFiltersAction());
        globalFiltersItem.setText("Show Global Filters");
        // Only the text shows, because the action's tooltip and icon are cleared.
        globalFiltersItem.setToolTipText(null);
        globalFiltersItem.setIcon(null);
    }

    @Override
    protected void applySelection(String[] strings) {
        // Selections made in any other mode are ignored here.
        if (getMode().equals(GLOBAL_MODE)) {
            Frontend frontend = getFrontend();
            frontend.getFilterSettings().setFilters(strings);
            frontend.refresh();
        }
    }

    @Override
    protected boolean isSelectionAccepted(List<String> selections) {
        return getFrontend().getWindow().getDialogs().confirmSelection(getMode(), selections);
    }

    @Override
    protected void addMenuItems(JideSplitButton button) {
        super.addMenuItems(button);
        button.add(globalFiltersItem);
    }
}
