/*
 * Menu entry that moves the history forward to its own edit in one action, through
 * UndoHistory.redoTo.
 */
package com.welneria.framework.gui.undo.menu;

import com.welneria.framework.gui.undo.ManagedEdit;
import com.welneria.framework.gui.undo.UndoHistory;

import java.awt.event.ActionEvent;

public class RedoItemAction<I extends ManagedEdit> extends EditMenuItem<I> {
    public RedoItemAction(I edit, UndoHistory<I> history) {
        super(edit, history);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getHistory().redoTo(getEdit());
    }
}
