/*
 * Fills the tree view's popup menu. After the base entries it adds the column selector and node
 * actions, then the filter controls and hide-nodes action only when the view supports filtering,
 * and then the selection tools as a single row.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.shared.views.treeview.PopupContext;

public class ThreadTreeStateWriter extends AbstractPopupMenuBuilder {

    public ThreadTreeStateWriter(AbstractTreeView context) {
        super(context);
    }

    protected ThreadTreeStateWriter(PopupContext parent, boolean show) {
        super(parent, show);
    }

    @Override
    protected void writeFields(MenuBuilder builder) {
        super.writeFields(builder);

        AbstractTreeView context = (AbstractTreeView) getTreeView();
        builder.addComponent(context.getColumnSelector(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(context.getNodeActions(), MenuBuilder.PRIORITY_NORMAL);

        if (context.isFilterSupported()) {
            builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
            builder.addComponent(context.getFilterControls(), MenuBuilder.PRIORITY_NORMAL);
            builder.addAction(context.getHideNodesAction(), MenuBuilder.PRIORITY_NORMAL);
        }
        builder.addRow(context.getSelectionTools().getItems(), MenuBuilder.PRIORITY_NORMAL);
        // Unlike every other entry added here, this trailing separator uses a priority one above
        // normal.
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL.intValue() + 1);
    }
}
