/*
 * Menu that clears the tooltip of items added through add(JMenuItem) or add(Action). It also holds
 * shared shortcut settings: the menu shortcut mask, and a primary keystroke that is Meta+Enter on
 * macOS and Insert elsewhere. Items for a ToolbarAction are created and named by that action. For
 * every added action, a listener clears the item's tooltip again after the action's short
 * description changes, because JMenuItem copies that property into its tooltip.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ShortcutMenu extends JMenu
{
	public static int menuShortcutMask;
	public static KeyStroke primaryKeyStroke;
	
	static
	{
		
		// In a headless environment the toolkit is not asked; the meta mask is used.
		if (GraphicsEnvironment.isHeadless())
		{
			menuShortcutMask = InputEvent.META_DOWN_MASK;
		}
		else
		{
			//  Shortcut mask for all menu items
			menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		}
		if (Util.isMacOS())
		{
			primaryKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.META_DOWN_MASK);
		}
		else
		{
			primaryKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
		}
	}
	
	public ShortcutMenu(final String text)
	{
		super();
		SwingUtils.setButtonTextWithMnemonic(text, this);
	}
	public ShortcutMenu(Action a)
	{
		super(a);
	}
	
	public JMenuItem add(JMenuItem menuItem)
	{
		super.add(menuItem);
		menuItem.setToolTipText(null);
		return menuItem;
	}
	public JMenuItem add(Action a)
	{
		JMenuItem menuItem;
		if (a instanceof ToolbarAction)
		{
			ToolbarAction toolbarAction = (ToolbarAction)a;
			menuItem = super.add(toolbarAction.createMenuEntry());
			toolbarAction.setComponentName(menuItem);
		}
		else
		{
			menuItem = super.add(a);
		}
		menuItem.setToolTipText(null);
		a.addPropertyChangeListener(e -> {
			if (e.getPropertyName().equals(Action.SHORT_DESCRIPTION))
			{
				// Queued on the event thread so the clearing runs after the listeners reacting to
				// this change, including the item's own tooltip update.
				SwingUtilities.invokeLater(() -> menuItem.setToolTipText(null));
			}
		});
		
		return menuItem;
	}
}
