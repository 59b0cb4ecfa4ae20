/*
 * Asks the profiled JVM to run a garbage collection and shows a status-bar notice.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.base.CommandType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class RunGcAction extends ToolbarAction {
    private static final Icon smallIcon = DialogUtil.loadIcon("recycle_16.png");
    private static final Icon largeIcon = DialogUtil.loadIcon("recycle_24.png");

    private FrontendContext frame;

    public RunGcAction(FrontendContext frame) {
        this.frame = frame;
        setName(FrontendMessages.getMessage("run.gc.action"));
        setToolbarText(FrontendMessages.getMessage("run.gc.toolbar"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("run.gc.description"));
        // Starts disabled and has to be enabled from outside this class.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The command is sent without a result callback, so the notice below does not mean the
        // collection has finished.
        frame.getCommandExecutor().execute(CommandType.RUN_GC);
        // The notice uses the same recycle icon as the action.
        frame.getStatusBar().showNotification(FrontendMessages.getMessage("garbage.collection.triggered.label"), smallIcon);
    }
}
