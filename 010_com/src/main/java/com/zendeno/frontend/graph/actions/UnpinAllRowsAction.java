/*
 * Toolbar action whose name and tooltip come from message keys; running it unpins every row in the
 * given pinned-row cache.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.listcell.PinnedRowCache;

import java.awt.event.ActionEvent;

public class UnpinAllRowsAction extends ToolbarAction {

    private PinnedRowCache rows;

    public UnpinAllRowsAction(PinnedRowCache rows) {
        this.rows = rows;

        setActionName(FrontendMessages.getMessage("unpin.all.rows.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("unpin.all.rows.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The work is handed straight to the cache, and this class keeps no state of its own.
        rows.unpinAll();
    }
}
