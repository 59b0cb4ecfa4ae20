/*
 * Difference action that, when fired, asks the ThreadDumpListPanel given at construction to
 * compare its selected dumps; its tooltip text is the dump-comparison message.
 */
package com.zendeno.frontend.k.j.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadDumpListPanel;

import java.awt.event.ActionEvent;

public class ShowThreadDumpDiffAction extends DifferenceAction {
    private ThreadDumpListPanel dumpPanel;

    public ShowThreadDumpDiffAction(ThreadDumpListPanel dumpPanel) {
        this.dumpPanel = dumpPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null panel passed to the constructor makes this call throw NullPointerException.
        dumpPanel.compareSelected();
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("show.difference.of.thread.dumps.description");
    }
}
