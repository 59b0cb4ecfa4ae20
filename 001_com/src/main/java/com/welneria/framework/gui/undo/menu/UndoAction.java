/*
 * Backward-step action for an UndoHistory. Clicking it undoes the latest edit, and its
 * split-button menu holds one entry per undoable edit; each entry undoes back to that edit.
 */
package com.welneria.framework.gui.undo.menu;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyMasks;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.edit.UndoIcons;
import com.welneria.framework.gui.undo.ManagedEdit;
import com.welneria.framework.gui.undo.UndoHistory;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.ListIterator;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class UndoAction<I extends ManagedEdit> extends HistoryAction<I> {
    private static final Icon smallIcon = IconLoader.getIcon("browser_backward_16.png");
    private static final Icon largeIcon = IconLoader.getIcon("browser_backward_24.png");
    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyMasks.shortcutMask | InputEvent.ALT_DOWN_MASK);

    public UndoAction(UndoHistory<I> history) {
        super(history);
        // Multi-step histories get the undo text, icons and shortcut from Messages and UndoIcons.
        // Others get the backward text, the arrow icons above, and left arrow with Alt plus
        // KeyMasks.shortcutMask.
        boolean useUndoTerms = history.isMultiStep();
        setName(useUndoTerms ? Messages.getString("undo.action") : Messages.getString("backward.action"));
        putValue(SMALL_ICON, useUndoTerms ? UndoIcons.smallIcon : smallIcon);
        putValue("largeIcon", useUndoTerms ? UndoIcons.largeIcon : largeIcon);
        setToolbarText(useUndoTerms ? Messages.getString("undo.toolbar") : Messages.getString("backward.toolbar"));
        putValue(ACCELERATOR_KEY, useUndoTerms ? UndoIcons.shortcut : shortcut);
        // It starts disabled until the history's updateState enables it. Through
        // HistoryAction.setEnabled, this also sets the tooltip from undoDescription during
        // construction.
        setEnabled(false);
    }

    @Override
    protected String getDescription() {
        return getHistory().undoDescription();
    }

    @Override
    protected EditMenuItem<I> createItem(I edit) {
        return new UndoItemAction<I>(edit, getHistory());
    }

    @Override
    protected void populateMenu(JPopupMenu menu) {
        List<I> edits = getHistory().getUndoableEdits();
        // The iterator starts past the last element and walks backwards, so the list's last edit
        // is added first. For example, a list [a, b, c] gives the menu c, b, a.
        ListIterator<I> iter = edits.listIterator(edits.size());
        while (iter.hasPrevious()) {
            menu.add(createItem(iter.previous()));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // There is no canUndo check here, unlike UndoHistory.undo; performUndo swallows a
        // CannotUndoException, so an empty history does nothing.
        getHistory().performUndo();
    }
}
