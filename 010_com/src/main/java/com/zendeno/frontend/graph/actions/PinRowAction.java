/*
 * Toolbar action for one pinned-row cache whose icon, name and tooltip show either pin or unpin,
 * depending on the cache's pinned state when the action is built. Running it only calls the
 * cache's fireSelectionChanged.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.listcell.PinnedRowCache;

import java.awt.event.ActionEvent;

public class PinRowAction extends ToolbarAction {
    private final static ActionIcon pinIcon = DialogUtil.loadIcon("pin.svg");
    private final static ActionIcon unpinIcon = DialogUtil.loadIcon("unpin.svg");

    private PinnedRowCache row;

    public PinRowAction(PinnedRowCache row) {
        this.row = row;

        // Read once, so the icon and text stay as they are if the pinned state changes later.
        boolean pinned = row.isPinned();
        (pinned ? unpinIcon : pinIcon).applyTo(this);
        setActionName(FrontendMessages.getMessage(pinned ? "unpin.row.action" : "pin.row.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage(pinned ? "unpin.row.description": "pin.row.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // No pinned flag is changed in this class; the work is handed to the cache's listeners.
        row.fireSelectionChanged();
    }
}
