/*
 * Toolbar action that asks its ThreadDumpTab to copy the selected thread's stack trace, reusing
 * the icon and accelerator of the whole-dump copy action.
 */
package com.zendeno.frontend.views.threaddumps.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.i.threaddumps.ThreadDumpTab;

import java.awt.event.ActionEvent;

public class CopyStackTraceAction extends ToolbarAction {
    private  ThreadDumpTab threadPanel;

    public CopyStackTraceAction(ThreadDumpTab threadDumpTab) {
        threadPanel = threadDumpTab;

        putValue(NAME, "Copy Selected Thread To Clipboard");
        putValue(SHORT_DESCRIPTION, "Copy the stack trace for the selected thread to the clipboard");
        // Sharing CopyThreadDumpAction's static icon and key stroke gives both copy actions the
        // same shortcut, the menu shortcut mask plus C.
        putValue(SMALL_ICON, CopyThreadDumpAction.smallIcon);
        putValue(ACCELERATOR_KEY, CopyThreadDumpAction.acceleratorKey);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        threadPanel.copyDump(true);
    }
}
