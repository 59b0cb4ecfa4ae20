package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.widgets.MenuBase;
import com.zendeno.frontend.widgets.SortMenu;

public class ContextMenu extends MenuBase {

    private CallTreeViewBase<?> owner;

    public ContextMenu(CallTreeViewBase owner) {
        this(owner, true);
    }

    /**
     * Passing false skips initialize(), so the menu is not built here; the subclass must then
     * initialize it itself.
     */
    protected ContextMenu(CallTreeViewBase owner, boolean forceInit) {
        this.owner = owner;
        if (forceInit) {
            initialize();
        }
    }

    @Override
    protected void populate(MenuBuilder builder) {
        builder.add(owner.getFocusAction(), MenuBuilder.TREE_GROUP);
        if (owner.showExpandControls()) {
            builder.add(owner.getExpandAction(), MenuBuilder.TREE_GROUP);
        }
        if (owner.showSelectionControls()) {
            builder.add(owner.getCollapseAction(), MenuBuilder.TREE_GROUP);
            builder.add(owner.getSelectAction(), MenuBuilder.TREE_GROUP);
        }
        // One separator closes the expand and selection entries, and only when at least one of
        // them was added.
        if (owner.showExpandControls() || owner.showSelectionControls()) {
            builder.addSeparator(MenuBuilder.TREE_GROUP);
        }
        if (owner.showSearchControls()) {
            builder.add(owner.getSearchAction(), MenuBuilder.TREE_GROUP);
            // Export is offered only together with search, under the same flag.
            builder.add(owner.getExportAction(), MenuBuilder.TREE_GROUP);
            builder.addSeparator(MenuBuilder.TREE_GROUP);
        }
        // The sort submenu appears only when the owner has sort options.
        if (owner.getSortOptions() != null) {
            builder.add(new SortMenu(owner), MenuBuilder.VIEW_GROUP);
        }
        // Pin and options are always present in the view group.
        builder.add(owner.getPinAction(), MenuBuilder.VIEW_GROUP);
        builder.addSeparator(MenuBuilder.VIEW_GROUP);
        builder.add(owner.getOptionsAction(), MenuBuilder.VIEW_GROUP);
        builder.addSeparator(MenuBuilder.WINDOW_GROUP);
        builder.add(owner.getParentView().getWindowAction(), MenuBuilder.WINDOW_GROUP);
    }

    protected CallTreeViewBase buildItems() {
        return owner;
    }

}
