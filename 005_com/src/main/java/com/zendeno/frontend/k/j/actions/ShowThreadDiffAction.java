/*
 * Difference action that, when fired, asks the ThreadDumpController given at construction to
 * compare threads; its tooltip text is the thread-comparison message.
 */
package com.zendeno.frontend.k.j.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadDumpController;

import java.awt.event.ActionEvent;

public class ShowThreadDiffAction extends DifferenceAction {
    private ThreadDumpController threadsPanel;

    public ShowThreadDiffAction(ThreadDumpController threadsPanel) {
        this.threadsPanel = threadsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null controller passed to the constructor makes this call throw NullPointerException.
        threadsPanel.compareThreads();
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("show.difference.of.threads.description");
    }
}
