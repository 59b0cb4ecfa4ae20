/*
 * Toolbar action that calls copyThreads on the ThreadDumpController it holds, reusing the icon and
 * key stroke of CopyThreadDumpsAction.
 */
package com.zendeno.frontend.k.j.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadDumpController;

import java.awt.event.ActionEvent;

public class CopyThreadsAction extends ToolbarAction {
    private ThreadDumpController threadsPanel;

    public CopyThreadsAction(ThreadDumpController threadsPanel) {
        this.threadsPanel = threadsPanel;
        setName4(FrontendMessages.getMessage("copy.threads.to.clipboard.action"));
        putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("copy.threads.to.clipboard.description"));
        // Reading these statics initializes CopyThreadDumpsAction, which loads its copy icon
        // through DialogUtil at that point.
        putValue(ToolbarAction.SMALL_ICON, CopyThreadDumpsAction.copyIcon);
        putValue(ToolbarAction.ACCELERATOR_KEY, CopyThreadDumpsAction.copyShortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Unlike CopyThreadDumpsAction, this keeps the controller in its own field instead of a
        // TargetAction target; a null controller throws NullPointerException here.
        threadsPanel.copyThreads();
    }
}
