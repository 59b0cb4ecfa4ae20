/*
 * Base for popup-menu entries that each stand for one recorded edit and act on the history holding
 * it. The entry is labelled with the edit's presentation name, which is read once in the
 * constructor.
 */
package com.welneria.framework.gui.undo.menu;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.undo.ManagedEdit;
import com.welneria.framework.gui.undo.UndoHistory;

public abstract class EditMenuItem<I extends ManagedEdit> extends ToolbarAction {
    private I edit;
    private UndoHistory<I> history;
    
    public EditMenuItem(I edit, UndoHistory<I> history) {
        this.edit = edit;
        this.history = history;
        setName(edit.getPresentationName());
    }
    
    protected I getEdit() {
        return edit;
    }
    
    protected UndoHistory<I> getHistory() {
        return history;
    }
}
