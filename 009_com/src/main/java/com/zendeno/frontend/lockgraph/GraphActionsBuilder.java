package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class GraphActionsBuilder extends LockGraphActions {
    public GraphActionsBuilder(AbstractLockGraphView aView) {
        super(aView);
    }

    /**
     * The mark and clear actions come first, separated from the toolbar items that the superclass
     * adds after them.
     */
    @Override
    protected void addToolbarItems(MenuBuilder result) {
        ActionRegistry actionRegistry = (ActionRegistry) view;
        result.add(actionRegistry.getMarkAction(), MenuBuilder.GROUP_ACTIONS);
        result.add(actionRegistry.getClearAction(), MenuBuilder.GROUP_ACTIONS);
        result.addSeparator(MenuBuilder.GROUP_ACTIONS);
        super.addToolbarItems(result);
    }

}
