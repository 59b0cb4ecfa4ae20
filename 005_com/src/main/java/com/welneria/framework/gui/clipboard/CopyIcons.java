/*
 * Swing action for copy: the label, tooltip, small and large icons and shortcut are set once in
 * the constructor, and firing the action calls copy on the owner it was built with.
 */
package com.welneria.framework.gui.clipboard;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ShortcutMenu;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CopyIcons extends ClipboardAction {
	public static final Icon smallIcon = CommonIcons.loadCommonIcon("copy_16.png");
	public static final Icon largeIcon = CommonIcons.loadCommonIcon("copy_24.png");
	/**
	 * The C key combined with the platform's menu shortcut modifier, installed below as the
	 * accelerator.
	 */
	private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_C, ShortcutMenu.menuShortcutMask);

	public CopyIcons(ClipboardCommands owner) {
		super(owner);
		setActionName(Messages.getString("copy.action")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages.getString("copy.description")); //$NON-NLS-1$
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue(ACCELERATOR_KEY, shortcut);
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		getOwner().copy();
	}
}
