/*
 * Difference action for threads: when triggered it asks the threads panel to compare its
 * selection, and its tooltip text comes from a message key.
 */
package com.zendeno.frontend.threads.actions;

import com.zendeno.frontend.k.j.actions.DifferenceAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadsPanel;

import java.awt.event.ActionEvent;

// 显示差异动作
public class ShowThreadDifferenceAction extends DifferenceAction {
    private ThreadsPanel threadsPanel;

    public ShowThreadDifferenceAction(ThreadsPanel threadsPanel) {
        this.threadsPanel = threadsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The panel's own selection decides which threads are compared; this action holds no
        // selection.
        threadsPanel.compareSelected();
    }

    @Override
    protected String getDescription() {
        // Reads no instance field, so it returns the same text even if called before the
        // constructor body has run.
        return FrontendMessages.getMessage("show.difference.of.threads.description");
    }
}
