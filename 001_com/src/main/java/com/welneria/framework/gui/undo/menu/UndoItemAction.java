package com.welneria.framework.gui.undo.menu;

import com.welneria.framework.gui.undo.Undoable;
import com.welneria.framework.gui.undo.UndoHistory;

import java.awt.event.ActionEvent;

public class UndoItemAction<I extends Undoable> extends EditMenuItem<I> {
    public UndoItemAction(I edit, UndoHistory<I> history) {
        super(edit, history);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getHistory().undoTo(getEdit());
    }
}
