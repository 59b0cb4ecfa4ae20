package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Shows the Start Center application from an IDE
 */
public class StartCenterAction extends ToolbarAction {
    private static final Icon smallIcon = FrontendUtil.loadImage("startcenter_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("startcenter_24.png");

    private FrameSession startCenter;


    public StartCenterAction(FrameSession startCenter2) {
        startCenter = startCenter2;

        putValue(NAME, FrontendMessages.getMessage("start.center.action"));
        setToolbarText(FrontendMessages.getMessage("start.center.toolbar"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("start.center.description"));
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if (!startCenter.confirm(FrontendMessages.getMessage("ide.integration.launch.message")))
            return;

        startCenter.showStartCenter();
    }
}
