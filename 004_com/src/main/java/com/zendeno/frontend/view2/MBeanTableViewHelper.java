/*
 * Table helper for MBeanTableView. It adds the view's action button to its toolbar with high
 * priority plus a spacer, the same way MBeanTableView fills its own toolbar, and it reports the
 * owning view as its table view.
 */
package com.zendeno.frontend.view2;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.frontend.display.base.table.TableBase;
import com.zendeno.frontend.display.base.table.TableHelper;

public class MBeanTableViewHelper extends TableHelper {
    public MBeanTableViewHelper(MBeanTableView tableView) {
        super(tableView);
        this.initialize();
    }

    protected MBeanTableView getOwnerView() {
        return (MBeanTableView) super.getTableView();
    }

    @Override
    protected void fillToolbar(ToolBarBuilder builder) {
        super.fillToolbar(builder);
        ToolbarAction actionButton = this.getOwnerView().getActionButton();
        if (actionButton != null) {
            builder.addAction(actionButton, ToolBarBuilder.PRIORITY_HIGH);
            builder.addSpacer(ToolBarBuilder.PRIORITY_NORMAL + 90);
        }
    }

    @Override
    protected TableBase getTableView() {
        return this.getOwnerView();
    }
}
