/*
 * Action for a SessionListPanel that starts the selected session through activateSelected. It has
 * a localized start label and an icon but no tooltip or accelerator.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.actions.TargetAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.startcenter.SessionListPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StartSessionAction extends TargetAction<SessionListPanel> {

    /**
     * Loaded once for the class and shared by every instance.
     */
    private static final Icon startIcon = DialogUtil.loadIcon("start_session_16.png");

    public StartSessionAction(SessionListPanel target) {
        super(target);
        setLabel(FrontendMessages.getMessage("start.action"));
        putValue(SMALL_ICON, startIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getTarget().activateSelected();
    }

}
