/*
 * Toolbar action that moves the owning panel's browser history back or forward.
 */
package com.zendeno.frontend.classbrowser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

class HistoryAction extends AbstractAction {

    final ClassBrowserPanel owner;

    public HistoryAction(ClassBrowserPanel owner, String text) {
        super(text);
        this.owner = owner;
    }

    public HistoryAction(ClassBrowserPanel owner, String text, Icon icon) {
        super(text, icon);
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        // The direction comes from which of the owner's fields holds this instance. An action
        // stored in neither field does nothing.
        if (this == owner.backwardAction) {
            owner.browser.getHistory().historyBackward();
        } else if (this == owner.forwardAction) {
            owner.browser.getHistory().historyForward();
        }
    }

}
