/*
 * Menu that, like the popup menu variant, clears the tooltip of each item added through its add
 * overloads. For add(Action) it also keeps the tooltip cleared when the action's short description
 * changes later. The class also holds platform shortcut settings, computed once in a static
 * initialiser.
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

@SuppressWarnings("serial")
public class KeyBindings extends JMenu {
	
	public static int shortcutKeyMask;
	public static int shortcutModifier;
	public static KeyStroke shortcutKeyStroke;
	
	static {
	    // getMenuShortcutKeyMask throws HeadlessException in a headless environment, so Ctrl is
	    // assumed there.
	    if (GraphicsEnvironment.isHeadless()) {
	        shortcutKeyMask = InputEvent.CTRL_MASK;
	        shortcutModifier = InputEvent.CTRL_DOWN_MASK;
	    }
	    else {
	        shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	        // Only the legacy Ctrl mask is mapped to its extended form; any other mask is kept as
	        // returned.
	        shortcutModifier = shortcutKeyMask == InputEvent.CTRL_MASK ? InputEvent.CTRL_DOWN_MASK : shortcutKeyMask;
	    }
	    if(Util.isMacOS()) {
			shortcutKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		} else {
			shortcutKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
		}
	}
	
	public KeyBindings(String name) {
		super(name);
	}
	public KeyBindings(Action action) {
		super(action);
	}
	
	public JMenuItem add(JMenuItem menuItem) {
		super.add(menuItem);
		
		menuItem.setToolTipText(null);
		
		return menuItem;
	}
	
	public JMenuItem add(Action action) {
		final JMenuItem item = super.add(action);
		
		item.setToolTipText(null);
		
		if(action instanceof ToolbarAction) {
			((ToolbarAction)action).applyName(item);
		}
		
		// Swing resets a menu item's tooltip from its action whenever SHORT_DESCRIPTION changes.
		// invokeLater clears it after that update, whatever order the listeners run in.
		action.addPropertyChangeListener(event -> {
            if (event.getPropertyName().equals(Action.SHORT_DESCRIPTION)) {
                SwingUtilities.invokeLater(() -> item.setToolTipText(null));
            }
        });
		
		return item;
	}
	
}
