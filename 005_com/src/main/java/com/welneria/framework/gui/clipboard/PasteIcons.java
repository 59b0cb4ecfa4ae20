/*
 * Swing action for paste: the label, tooltip, small and large icons and shortcut are set once in
 * the constructor, and firing the action calls paste on the owner it was built with.
 */
package com.welneria.framework.gui.clipboard;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ShortcutMenu;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class PasteIcons extends ClipboardAction {
	public static final Icon smallIcon = CommonIcons.loadCommonIcon("paste_16.png");
	public static final Icon largeIcon = CommonIcons.loadCommonIcon("paste_24.png");
	/**
	 * The V key combined with the platform's menu shortcut modifier, installed below as the
	 * accelerator.
	 */
	private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_V, ShortcutMenu.menuShortcutMask);

	public PasteIcons(ClipboardCommands owner) {
		super(owner);
		setActionName(Messages.getString("paste.action")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages.getString("paste.description")); //$NON-NLS-1$
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue(ACCELERATOR_KEY, shortcut);
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		getOwner().paste();
	}

}
