/*
 * Forward-step action for an UndoHistory. Clicking it redoes the next edit, and its split-button
 * menu holds one entry per redoable edit; each entry redoes up to that edit.
 */
package com.welneria.framework.gui.undo.menu;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyMasks;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.edit.RedoIcons;
import com.welneria.framework.gui.undo.ManagedEdit;
import com.welneria.framework.gui.undo.UndoHistory;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class RedoAction<I extends ManagedEdit> extends HistoryAction<I> {
    private static final Icon smallIcon = IconLoader.getIcon("browser_forward_16.png");
    private static final Icon largeIcon = IconLoader.getIcon("browser_forward_24.png");
    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyMasks.shortcutMask | InputEvent.ALT_DOWN_MASK);

    public RedoAction(UndoHistory<I> history) {
        super(history);
        // The history picks the wording. Multi-step histories get the redo text, icons and
        // shortcut from Messages and RedoIcons. Others get the forward text, the arrow icons
        // above, and right arrow with Alt plus KeyMasks.shortcutMask.
        boolean useUndoTerms = history.isMultiStep();
        setName(useUndoTerms ? Messages.getString("redo.action") : Messages.getString("forward.action"));
        putValue(SMALL_ICON, useUndoTerms ? RedoIcons.smallIcon : smallIcon);
        putValue("largeIcon", useUndoTerms ? RedoIcons.largeIcon : largeIcon);
        setToolbarText(useUndoTerms ? Messages.getString("redo.toolbar") : Messages.getString("forward.toolbar"));
        putValue(ACCELERATOR_KEY, useUndoTerms ? RedoIcons.shortcut : shortcut);
        // It starts disabled, and the history enables it through updateState. This call already
        // sets the tooltip from redoDescription, so the history must be able to answer during
        // construction.
        setEnabled(false);
    }

    @Override
    protected String getDescription() {
        return getHistory().redoDescription();
    }

    @Override
    protected EditMenuItem<I> createItem(I edit) {
        return new RedoItemAction<I>(edit, getHistory());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void populateMenu(JPopupMenu menu) {
        // Entries follow the list's own order, unlike UndoAction, which walks its list backwards.
        List<I> edits = getHistory().getRedoableEdits();
        for (ManagedEdit edit : edits) {
            menu.add(createItem((I) edit));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This calls performRedo directly rather than redo, so there is no canRedo check here; the
        // history absorbs a CannotRedoException.
        getHistory().performRedo();
    }
}
