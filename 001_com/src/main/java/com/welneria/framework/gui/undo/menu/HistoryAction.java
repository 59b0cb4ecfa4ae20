/*
 * Shared base for the undo and redo toolbar actions. It holds the history and lets subclasses
 * supply the tooltip text, one menu entry per edit, and the menu contents. It also builds a split
 * button whose popup is filled from the history through those subclass methods.
 */
package com.welneria.framework.gui.undo.menu;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.undo.ManagedEdit;
import com.welneria.framework.gui.undo.UndoHistory;
import com.jidesoft.swing.JideSplitButton;

import javax.swing.JPopupMenu;

public abstract class HistoryAction<I extends ManagedEdit> extends ToolbarAction {
    private UndoHistory<I> history;

    public HistoryAction(UndoHistory<I> history) {
        this.history = history;
    }
    
    protected abstract String getDescription();
    protected abstract EditMenuItem<I> createItem(I edit);
    protected abstract void populateMenu(JPopupMenu menu);

    protected UndoHistory<I> getHistory() {
        return history;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The tooltip is refreshed on every enable change, so UndoHistory.updateState keeps the
        // description current just by toggling the state.
        super.setEnabled(enabled);
        updateTooltip();
    }
    
    private void updateTooltip() {
        putValue(SHORT_DESCRIPTION, getDescription());
    }

    public JideSplitButton createSplitButton(boolean showName) {
        return createSplitButton(showName, (JPopupMenu menu) -> {
                // The menu is emptied before each refill, so entries from an earlier history state
                // never pile up.
                menu.removeAll();
                populateMenu(menu);
            });
    }
}
