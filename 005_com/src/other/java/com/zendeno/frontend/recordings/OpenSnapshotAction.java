/*
 * Opens a snapshot, possibly in a frame other than the one the action belongs to. After the IDE
 * integration check, the frame picks which frame takes the snapshot. That frame is brought forward
 * and asked to open it.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class OpenSnapshotAction extends ToolbarAction {
    public static final Icon smallIcon = DialogUtil.loadIcon("open_16.png");

    private FrontendContext frame;

    public OpenSnapshotAction(FrontendContext frame) {
        this.frame = frame;
        setName(FrontendMessages.getMessage("open.snapshot.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("open.snapshot.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!frame.checkIdeIntegration(
                FrontendMessages.getMessage("ide.integration.snapshot.message"))) return;

        FrontendContext parentFrame = (FrontendContext) frame.getFrameForSnapshot();
        // A null frame means there is no target, and the action stops without a message.
        if (parentFrame == null) return;

        // The target frame is activated, which is not necessarily the frame that owns this action.
        parentFrame.activate();
        parentFrame.openSnapshot();
    }
}
