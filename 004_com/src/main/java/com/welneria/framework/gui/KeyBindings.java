package com.welneria.framework.gui;

import com.app.ui.ForwardingAction;
import com.install4j.api.Util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Utilities ideal for key-bindings
 */
public class KeyBindings extends JMenu {
	/** The platform's menu shortcut modifier (Ctrl, or Command on macOS). */
	public static final int MENU_MASK = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
	public static final int SHORTCUT_MASK = MENU_MASK;
	public static final int MENU_SHORTCUT_MASK = MENU_MASK;
	/** The shortcut for adding an entry: Insert, or Ctrl+Enter on macOS. */
	public static final KeyStroke ADD_KEY = Util.isMacOS() ? KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);

	private KeyBindings() {
	}

	/** A menu whose items show no tool tips. */
	public KeyBindings(String name) {
		super(name);
	}

	public KeyBindings(Action action) {
		super(action);
	}

	@Override
	public JMenuItem add(JMenuItem menuItem) {
		super.add(menuItem);
		menuItem.setToolTipText(null);
		return menuItem;
	}

	@Override
	public JMenuItem add(Action action) {
		final JMenuItem item = super.add(action);
		item.setToolTipText(null);
		if (action instanceof ToolbarAction) {
			((ToolbarAction)action).setComponentName(item);
		}
		// Setting SHORT_DESCRIPTION again would bring the tooltip back, so it is cleared
		// afterwards on the event thread.
		action.addPropertyChangeListener(event -> {
			if (event.getPropertyName().equals(Action.SHORT_DESCRIPTION)) {
				SwingUtilities.invokeLater(() -> item.setToolTipText(null));
			}
		});
		return item;
	}

	/* Associates a particular Action with the specified registered JComponent */
	public static void bindAction(int condition, JComponent comp, Action action) {
		// A fresh Object key cannot collide with any existing action map entry.
		Object mapKey = new Object();  // Use as a key
		// The action must have a KeyStroke as its ACCELERATOR_KEY, or this cast fails.
		comp.getInputMap(condition).put((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), mapKey);
		comp.getActionMap().put(mapKey, action);
	}
	
	/**
	 * Creates specific key bindings on the input/action maps of triggerComp. When the key stroke
	 * is pressed, the listener is invoked through an action created for bindComp.
	 * 
	 * @param condition - One of the WHEN_* conditions of JComponent.
	 * @param bindComp - The component the created action is bound to.
	 * @param triggerComp - The component whose input and action maps receive the binding.
	 * @param listener - The ActionListener to be invoked when the key stroke is performed.
	 * @param keyCode - The key code part of the key stroke.
	 * @param modifiers - The modifiers part of the key stroke.
	 * @return the key under which the action was put into the action map.
	 */
	public static Object bindKeyCode(int condition, JComponent bindComp, JComponent triggerComp, ActionListener listener, int keyCode, int modifiers) {
		return bindNamedKey(condition, bindComp, triggerComp, listener, null, keyCode, modifiers);
	}
	
	public static void bindKeyStroke(int condition, JComponent bindComp, JComponent triggerComp, ActionListener listener, KeyStroke keyStroke) {
		bindKeyCode(condition, bindComp, triggerComp, listener, keyStroke.getKeyCode(), keyStroke.getModifiers());
	}
	
	/**
	 * Registers a named action for the specified key stroke on triggerComp and returns
	 * the key under which it was put into the action map.
	 */
	public static Object bindNamedKey(int condition, JComponent bindComp, JComponent triggerComp, ActionListener listener, String name, int keyCode, int modifiers) {
		Action action = new ForwardingAction(bindComp, listener, name);
		KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
		Object mapKey = new Object(); // Use as key
		triggerComp.getInputMap(condition).put(keyStroke, mapKey);
		triggerComp.getActionMap().put(mapKey, action);
		
		// Keep this key to map additional strokes to the same action with mapKey.
		return mapKey;
	}
	
	/**
	 * Maps a key stroke to an already existing action (established using {@link #bindNamedKey})
	 */
	public static void mapKeyCode(int condition, Object mapKey, JComponent triggerComp, int keyCode, int modifiers) {
		KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
		triggerComp.getInputMap(condition).put(keyStroke, mapKey);
	}
	
	/** 
	 * Returns String of form " [Cmd+Z]", suitable for appending to menu item description.
	 * Never returns null.
	 */
	public static String formatKeyStroke(KeyStroke keyStroke) {
		return (keyStroke == null) ? "" : " [" + keyStrokeToText(keyStroke) + "]";
	}
	
	/**
	 * Converts keyStroke to human-readable String, such as Ctrl+Alt+P
	 */
	public static String keyStrokeToText(KeyStroke keyStroke) {
		StringBuilder sb = new StringBuilder();
		appendModifiers(sb, keyStroke.getModifiers());
		int keyCode = keyStroke.getKeyCode();
		
		// Typed-character strokes have key code 0, so their character is shown instead.
		if (keyCode != 0) {
			sb.append(KeyEvent.getKeyText(keyCode));
		}
		else {
			// A space would be invisible, so its key name is used.
			if (keyStroke.getKeyChar() == ' ') {
				sb.append(KeyEvent.getKeyText(KeyEvent.VK_SPACE));
			}
			else {
				sb.append(keyStroke.getKeyChar());
			}
		}
		
		return sb.toString();
	}
	
	public static void appendModifiers(StringBuilder sb, int modifierKeys) {
		// A missing delimiter defaults to "+"; an empty one becomes a space so modifier and key
		// never run together.
		String delim = UIManager.getString("MenuItem.acceleratorDelimiter");
		
		if (delim == null) {
			delim = "+";
		}
		else if (delim.length() == 0) {
			delim = " ";
		}

		// Zero means no modifiers, so no delimiter is appended.
		if (modifierKeys > 0) {
			String modString = KeyEvent.getKeyModifiersText(modifierKeys);
			
			if (Util.isMacOS()) {
				modString = modString.replace("Meta", "Cmd"); // Favor "Cmd" on Mac
			}
			
			sb.append(modString);
		    sb.append(delim);
		}
	}
}
