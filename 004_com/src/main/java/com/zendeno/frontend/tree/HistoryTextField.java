/*
 * Text field that keeps a history of entered texts and drives its owning browser view. Entering
 * text reloads the owner's tree and records the text, and key presses are passed on to the owner's
 * tree. The history is a combo box model, so anything built on getHistory shows new entries as
 * they are inserted.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.FieldDecorations;
import com.zendeno.frontend.views.mbeans.MBeanBrowserView;

import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;

public class HistoryTextField extends FieldDecorations {
    private MBeanBrowserView owner;
    /**
     * The newest entry is at index 0. getHistory hands out this same instance rather than a copy.
     */
    private DefaultComboBoxModel<String> history = new DefaultComboBoxModel<>();

    public HistoryTextField(MBeanBrowserView owner) {
        this.owner = owner;
    }

    public DefaultComboBoxModel<String> getHistory() {
        return history;
    }

    // Reloads the tree and remembers a new, non-empty text at the top of the history
    @Override
    protected void onTextEntered() {
        this.owner.reloadTree();
        // The scan uses equals. A text already in the history keeps its old position and is not
        // moved to the top. An empty text is never stored.
        boolean found = false;
        String newEntry = this.getText();
        int size = this.history.getSize();
        for (int i = 0; i < size; ++i) {
            if (!this.history.getElementAt(i).equals(newEntry)) continue;
            found = true;
            break;
        }
        if (!found && newEntry.length() > 0) {
            this.history.insertElementAt(newEntry, 0);
        }
    }

    @Override
    protected void onKeyPressed(KeyEvent e) {
        this.forwardKeyEvent(e, this.owner.getTree());
    }
}
