package com.zendeno.frontend.selection;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Action that shows the details of a heap analysis error in an alert.
 */
class HeapWalkerView$1 extends AbstractAction {
    /**
     * This is read only on click, so text appended after construction is still shown.
     */
    final StringBuilder builder;
    final HeapWalkerView view;

    HeapWalkerView$1(HeapWalkerView view, StringBuilder builder) {
        super();
        this.view = view;
        this.builder = builder;
        putValue(Action.SMALL_ICON, SessionController2.ALERT_ICON);
    }

    public void actionPerformed(ActionEvent event) {
        // The owner view must be a FrontendFrame, or the cast throws.
        Resources.showMessage(((FrontendFrame) view.getOwnerView()).getWindow(), HeapWalkerMessages.getString("error.reading.heap.analysis.alert"), builder.toString(), 2);
    }
}
