/*
 * Places the graph's mark and clear actions, followed by a separator, at one toolbar priority
 * before the inherited toolbar items; the view must be an ActionRegistry, or the cast throws.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class GraphActionsBuilder extends LockGraphActions {
    public GraphActionsBuilder(AbstractLockGraphView aView) {
        super(aView);
    }

    @Override
    protected void addToolbarItems(MenuBuilder result) {
        ActionRegistry actionRegistry = (ActionRegistry) view;
        result.add(actionRegistry.getMarkAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        result.add(actionRegistry.getClearAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        result.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
        super.addToolbarItems(result);
    }

}
