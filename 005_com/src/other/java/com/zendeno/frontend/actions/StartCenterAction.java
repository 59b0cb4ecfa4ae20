/*
 * Opens the start center in the active view holder after the user confirms.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class StartCenterAction extends ToolbarAction {
    private static final Icon icon16 = DialogUtil.getIcon("startcenter_16.png");
    private static final Icon icon24 = DialogUtil.getIcon("startcenter_24.png");
    
    /**
     * Both confirms the action and shows the start center. It must not be null, since
     * actionPerformed calls it without a check.
     */
    private ActiveViewHolder view;

    public StartCenterAction(ActiveViewHolder view) {
        this.view = view;
        setActionName(FrontendMessages.getMessage("start.center.action"));
        setToolbarText(FrontendMessages.getMessage("start.center.toolbar"));
        putValue(Action.SMALL_ICON, icon16);
        putValue("largeIcon", icon24);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("start.center.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // When confirmAction returns false, the action stops here and showStartCenter is never
        // called.
        boolean success = view.confirmAction(com.zendeno.frontend.FrontendMessages.getMessage("ide.integration.launch.message"));
        if (!success) {
            return;
        }

        view.showStartCenter();
    }
}
