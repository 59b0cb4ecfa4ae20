/*
 * Builds the sort section of a panel's popup: one radio item per sort action of the panel, grouped
 * so only one is checked, then the panel's sort options component. In full mode it also adds the
 * toolbar between separators, and the graph model's footer in the footer section. build must run
 * before syncSortButton, because the button group only exists after it.
 */
package com.zendeno.frontend.table;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ShortcutMenu;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.detail.InitializableMenu;
import com.zendeno.frontend.view.detail.popup.ImportContext;
import com.zendeno.frontend.view.detail.table.sort.SortAction;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Adds the sort menu and related entries of a table panel to a popup.
 */
public abstract class SortMenuBuilder extends InitializableMenu
{
    private SortableTablePanel panel;
    /**
     * When true, build stops after the sort menu and the sort options.
     */
    private boolean compact;
    private ButtonGroup sortGroup;

    protected SortMenuBuilder(SortableTablePanel panel)
    {
        this(panel, false);
    }

    protected SortMenuBuilder(SortableTablePanel panel, boolean compact)
    {
        this.panel = panel;
        this.compact = compact;
    }

    public void syncSortButton()
    {
        panel.selectSortButton(sortGroup);
    }

    protected SortableTablePanel getPanel()
    {
        return panel;
    }

    /**
     * Hook for subclasses; it adds nothing by default.
     */
    protected void addCustomItems()
    {
    }

    protected void build(ImportContext d)
    {
        GraphModel model = panel.getGraphModel();

        // A new group is created on each build, so syncSortButton acts on the items of the latest
        // menu.
        sortGroup = new ButtonGroup();
        SortAction[] actions = panel.getSortActions();
        JMenu sortMenu = new ShortcutMenu("Sort " + panel.getItemTypeName());
        sortMenu.setIcon(FrontendUtil.spacerIcon);
        for (SortAction action : actions)
        {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
            sortMenu.add(menuItem);
            sortGroup.add(menuItem);
        }

        d.addMenu(sortMenu, ImportContext.SECTION_SORT);
        d.addComponent(panel.getSortOptions(), ImportContext.SECTION_SORT);

        if (!compact)
        {
            d.addSeparator(ImportContext.SECTION_SORT);
            d.addComponent(panel.getToolbar(), ImportContext.SECTION_SORT);
            d.addSeparator(ImportContext.SECTION_SORT);
            d.addComponent(model.getFooter(), ImportContext.SECTION_FOOTER);
        }
    }
}
