/*
 * Toolbar action, labelled as copying threads to the clipboard, that opens the threads panel's
 * export dialog.
 */
package com.zendeno.frontend.threads.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadsPanel;

import java.awt.event.ActionEvent;

// 将线程信息复制到剪贴板
public class CopyThreadsAction extends ToolbarAction {
    private ThreadsPanel threadsPanel;

    public CopyThreadsAction(ThreadsPanel threadsPanel) {
        this.threadsPanel = threadsPanel;

        putValue(NAME, FrontendMessages.getMessage("copy.threads.to.clipboard.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("copy.threads.to.clipboard.description"));
        // Reusing the statics of CopyThreadDumpsAction gives both copy actions the same icon and
        // key, and initialises that class first if it has not been initialised yet.
        putValue(SMALL_ICON, CopyThreadDumpsAction.smallIcon);
        putValue(ACCELERATOR_KEY, CopyThreadDumpsAction.shortcutKey);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This method does no clipboard work itself; it only asks the panel to show its export
        // dialog.
        threadsPanel.showExportDialog();
    }
}
