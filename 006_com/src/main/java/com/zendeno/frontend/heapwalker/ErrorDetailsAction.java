/*
 * Icon-only action attached to a status bar message. When triggered, it shows the owning task's
 * collected error text as a warning. The text is read from owner.message only when the action
 * fires, so anything appended to that StringBuilder after construction is included. No name is
 * set, so the warning icon is all that identifies the action.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.StatusBar;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

class ErrorDetailsAction extends AbstractAction {

    final SavedDumpErrorTask owner;

    ErrorDetailsAction(SavedDumpErrorTask owner) {
        this.owner = owner;
        putValue(Action.SMALL_ICON, StatusBar.warningIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        FrontendFrame frame = (FrontendFrame) owner.view.getSession();
        FrontendUtil.showMessageLater(frame.getWindowHandle(), owner.message.toString(), JOptionPane.WARNING_MESSAGE);
    }
}
