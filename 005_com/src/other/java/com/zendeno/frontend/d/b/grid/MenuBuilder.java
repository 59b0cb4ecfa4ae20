/*
 * Menu for a table panel. populate adds a sort menu only when the owner's model supports sorting,
 * always adds the column chooser, and adds the row filter only when the panel has one. The full
 * layout also adds spacers, the row height control and the data filter component. The compact
 * layout leaves all four out.
 */
package com.zendeno.frontend.d.b.grid;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.InitializableMenu;
import com.zendeno.frontend.d.display.SortMenu;

public abstract class MenuBuilder extends InitializableMenu {

    private BaseTablePanel owner;
    private boolean compact;

    protected MenuBuilder(BaseTablePanel owner) {
        this(owner, false);
    }

    protected MenuBuilder(BaseTablePanel owner, boolean compact) {
        this.owner = owner;
        this.compact = compact;
    }

    protected BaseTablePanel buildMenu() {
        return owner;
    }

    @Override
    protected void populate(com.welneria.framework.gui.menutoolbar.MenuBuilder builder) {
        ActiveViewHolder dataFilter = owner.getDataFilter();
        SortMenu sortMenu = new SortMenu(owner.getTableModel());
        if (owner.getTableModel().supportsSorting()) {
            builder.addItem(sortMenu, com.welneria.framework.gui.menutoolbar.MenuBuilder.PRIORITY_HIGH);
        }
        builder.addItem(owner.getColumnChooser(), com.welneria.framework.gui.menutoolbar.MenuBuilder.PRIORITY_HIGH);
        if (owner.hasRowFilter()) {
            builder.addItem(owner.getRowFilter(), com.welneria.framework.gui.menutoolbar.MenuBuilder.PRIORITY_HIGH);
        }
        // The data filter's component gets PRIORITY_HIGHEST, while every other item gets
        // PRIORITY_HIGH.
        if (!compact) {
            builder.addSpacer(com.welneria.framework.gui.menutoolbar.MenuBuilder.PRIORITY_HIGH);
            builder.addItem(owner.getRowHeight(), com.welneria.framework.gui.menutoolbar.MenuBuilder.PRIORITY_HIGH);
            builder.addSpacer(com.welneria.framework.gui.menutoolbar.MenuBuilder.PRIORITY_HIGH);
            builder.addItem(dataFilter.getFilterComponent(), com.welneria.framework.gui.menutoolbar.MenuBuilder.PRIORITY_HIGHEST);
        }
    }

}
