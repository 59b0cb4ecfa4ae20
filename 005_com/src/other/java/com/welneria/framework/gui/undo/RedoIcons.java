/*
 * Swing action that calls redo on its Undoable target. It carries small and large icons, localized
 * name and toolbar text, and a tooltip that ends with the shortcut text. The icons are static,
 * loaded once per class and shared by every instance.
 */
package com.welneria.framework.gui.undo;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RedoIcons extends ToolbarAction {
	public static final Icon smallIcon = CommonIcons.loadCommonIcon("redo_16.png");
	public static final Icon largeIcon = CommonIcons.loadCommonIcon("redo_24.png");

	/**
	 * Uses the same Z key as undo, with Shift added so the two shortcuts stay distinct.
	 */
	public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_Z, ShortcutMenu.menuShortcutMask | KeyEvent.SHIFT_DOWN_MASK);
    private Undoable target;

    public RedoIcons(Undoable target) {
        this.target = target;

		setName4(Messages2.getString("redo.action"));
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue("toolbarText", Messages2.getString("redo.action"));
		// The shortcut's display text is appended directly after the localized description.
		putValue(SHORT_DESCRIPTION, Messages2.getString("redo.description") + KeyBindings.keyStrokeText(shortcut));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		target.redo();
	}
}
