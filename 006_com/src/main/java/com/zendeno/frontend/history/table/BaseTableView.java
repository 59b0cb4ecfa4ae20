/*
 * Builds a table panel's view menu from the owning TableMonitorPanel. It adds a sort submenu, the
 * filter bar, an optional extra toolbar and, unless compact, the export and window view entries.
 * populate creates the radio-button group that buildItems later hands to the owner, so populate
 * must run first.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseMenu;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.d.b.f.actions.RowAction;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

abstract public class BaseTableView extends BaseMenu {
    private TableMonitorPanel owner;
    /**
     * When true, populate stops after the toolbar entries and leaves out the export panel, both
     * separators and the window view action.
     */
    private boolean Compact;
    private ButtonGroup SortGroup;

    protected BaseTableView(TableMonitorPanel owner) {
        this(owner, false);
    }

    protected BaseTableView(TableMonitorPanel owner, boolean compact) {
        this.owner = owner;
        this.Compact = compact;
    }

    /**
     * Lets the owner mark the current sort action inside SortGroup; SortGroup stays null until
     * populate has run.
     */
    public void buildItems() {
        owner.selectSortAction(SortGroup);
    }

    protected TableMonitorPanel checkInitialized() {
        return owner;
    }

    @Override
    protected void populate(MenuBuilder builder) {
        BaseFrame win = owner.getSession();
        SortGroup = new ButtonGroup();
        RowAction[] actions = owner.getSortActions();
        JMenu sortMenu = new KeyBindings("Sort " + owner.getSortLabel());
        sortMenu.setIcon(FrontendUtil.spacerIcon);
        // Every sort action gets a radio item in one ButtonGroup, so at most one sort choice is
        // checked at a time.
        for (final RowAction action : actions) {
            final JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
            sortMenu.add(item);
            SortGroup.add(item);
        }
        builder.addItem(sortMenu, MenuBuilder.PRIORITY_LOW);
        builder.addAction(owner.getFilterBar(), MenuBuilder.PRIORITY_LOW);
        if (owner.hasExtraToolbar()) {
            builder.addAction(owner.getToolbar(), MenuBuilder.PRIORITY_LOW);
        }
        if (!Compact) {
            builder.addSeparator(MenuBuilder.PRIORITY_LOW);
            builder.addAction(owner.getExportPanel(), MenuBuilder.PRIORITY_LOW);
            builder.addSeparator(MenuBuilder.PRIORITY_LOW);
            builder.addAction(win.getViewMenuAction(), MenuBuilder.PRIORITY_LAST);
        }
    }
}
