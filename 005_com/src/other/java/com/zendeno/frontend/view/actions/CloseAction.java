/*
 * Toolbar action that closes the comparison shown by the given view; its label comes from the
 * frontend messages under "close.action" and its small icon is the shared remove icon.
 */
package com.zendeno.frontend.view.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class CloseAction extends ToolbarAction {
    private static final Icon closeIcon = CommonIcons.removeIcon;

    private AbstractComparisonView view;

    public CloseAction(AbstractComparisonView view) {
        this.view = view;
        setName4(FrontendMessages.getMessage("close.action"));
        putValue(ToolbarAction.SMALL_ICON, closeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // All work is delegated to the view; the action keeps no state besides that reference.
        view.closeComparison();
    }
}
