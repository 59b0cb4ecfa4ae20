/*
 * Difference action for thread dumps, the counterpart of ShowThreadDifferenceAction: when
 * triggered it asks the dump list panel to compare its selected dumps.
 */
package com.zendeno.frontend.threads.actions;

import com.zendeno.frontend.k.j.actions.DifferenceAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadDumpListPanel;

import java.awt.event.ActionEvent;

// 显示线程堆栈差异动作
public class ShowThreadDumpDifferenceAction extends DifferenceAction {
    private ThreadDumpListPanel dumpsPanel;

    public ShowThreadDumpDifferenceAction(ThreadDumpListPanel dumpsPanel) {
        this.dumpsPanel = dumpsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The panel decides which dumps are selected; this action keeps no selection of its own.
        dumpsPanel.compareSelected();
    }

    @Override
    protected String getDescription() {
        // Reads only a message key, so the result does not depend on dumpsPanel having been
        // assigned yet.
        return FrontendMessages.getMessage("show.difference.of.thread.dumps.description");
    }
}
