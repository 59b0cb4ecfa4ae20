/*
 * The redo, or forward, toolbar action of an UndoHistory. Its labels, icons and shortcut depend on
 * whether the history uses undo labels. The action triggers a redo, and its split-button menu
 * offers one entry per redoable edit.
 */
package com.welneria.framework.gui.undo.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.undo.RedoIcons;
import com.welneria.framework.gui.undo2.UndoHistory;
import com.welneria.framework.gui.undo2.UndoableChange;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class RedoAction<I extends UndoableChange> extends UndoRedoAction<I> {
	private static final Icon smallIcon = CommonIcons.loadCommonIcon("browser_forward_16.png");
	private static final Icon largeIcon = CommonIcons.loadCommonIcon("browser_forward_24.png");
	/**
	 * The fallback shortcut is the menu shortcut modifier plus Alt plus the right arrow.
	 */
	private static final KeyStroke keyStroke =
			KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
					ShortcutMenu.menuShortcutMask | InputEvent.ALT_DOWN_MASK);

	public RedoAction(UndoHistory<I> manager) {
        super(manager);
		// When true, the redo texts and RedoIcons are used; otherwise the forward texts with the
		// local icons and keystroke.
		boolean j = manager.usesUndoLabels();
        setName4(j ? Messages2.getString("redo.action") : Messages2.getString("forward.action"));
        putValue(Action.SMALL_ICON, j ? RedoIcons.smallIcon : smallIcon);
        putValue("largeIcon", j ? RedoIcons.largeIcon : largeIcon);
        setToolbarText(j ? Messages2.getString("redo.toolbar") : Messages2.getString("forward.toolbar"));
        putValue(Action.ACCELERATOR_KEY, j ? RedoIcons.shortcut : keyStroke);
        // The action starts disabled; the setEnabled override also sets the tooltip, which needs
        // the history's redo description at this point.
        setEnabled(false);
    }

	@Override
	protected String getTooltip() {
		return newToggleButton().getRedoDescription();
	}

	@Override
	protected EditAction<I> createEdit(I edit) {
		return new RedoEditAction<I>(edit, newToggleButton());
	}

	@Override
	protected void populateMenu(JPopupMenu menu) {
		// Entries follow the order of getRedoEdits, with one RedoEditAction per edit.
		for (I edit : this.newToggleButton().getRedoEdits()) {
			menu.add(createEdit(edit));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The history ignores a CannotRedoException and refreshes both actions afterwards.
		newToggleButton().redo();
	}
}
