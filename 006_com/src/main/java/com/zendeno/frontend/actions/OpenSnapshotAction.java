/*
 * Opens a snapshot in the frame returned by getTargetFrame. The 16-pixel open icon is public so
 * other code can reuse it.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class OpenSnapshotAction extends ToolbarAction {
    public static final Icon icon = FrontendUtil.loadImage("open_16.png");
    private FrontendFrame frontend;

    public OpenSnapshotAction(FrontendFrame frontend) {
        this.frontend = frontend;
        putValue("Name", "Open Snapshot");
        putValue("SmallIcon", icon);
        putValue("ShortDescription", "Open a previously saved ZendeNo or HPROF binary snapshot file");
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // When no target frame is returned the action does nothing; otherwise onWindowClose runs
        // on that frame before openSnapshot.
        FrontendFrame targetFrame = (FrontendFrame) this.frontend.getTargetFrame();
        if (targetFrame != null) {
            targetFrame.onWindowClose();
            targetFrame.openSnapshot();
        }
    }
}
