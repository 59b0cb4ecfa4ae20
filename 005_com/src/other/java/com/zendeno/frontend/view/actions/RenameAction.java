/*
 * Toolbar action that asks the given comparison view to rename its comparison; its label comes
 * from the snapshot messages under "rename.action" and its icon from Dialogs.
 */
package com.zendeno.frontend.view.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RenameAction extends ToolbarAction {
    private static final Icon renameIcon = Dialogs.renameIcon;

    private AbstractComparisonView view;

    public RenameAction(AbstractComparisonView view) {
        this.view = view;
        setName4(SnapshotMessages.getString("rename.action"));
        putValue(ToolbarAction.SMALL_ICON, renameIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // All work is delegated to the view; the action keeps no state besides that reference.
        view.rename();
    }
}
