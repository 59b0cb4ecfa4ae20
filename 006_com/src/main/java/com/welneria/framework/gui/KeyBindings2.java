/*
 * Static helpers that bind keystrokes into Swing input maps and action maps, and format keystrokes
 * as display text. Each binding uses a fresh Object as the shared key, linking the input map entry
 * for the stroke to an action map entry. bindListener puts the binding on the template component,
 * while the wrapped ListenerAction is built with the target component.
 */
package com.welneria.framework.gui;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class KeyBindings2 {

	private KeyBindings2() {
	}

	/**
	 * Reads the stroke from the action's ACCELERATOR_KEY value and binds it under the given
	 * condition; the fresh key object cannot collide with existing action map entries.
	 */
	public static void bindAccelerator(int condition, JComponent component, Action action) {
		Object key = new Object();
		KeyStroke stroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
		component.getInputMap(condition).put(stroke, key);
		component.getActionMap().put(key, action);
	}

	/**
	 * Delegates with a null name and returns the key object, so more strokes can later be pointed
	 * at the same action through bindKey.
	 */
	public static Object bindListener(int condition, JComponent component,
		JComponent template, ActionListener listener,
		int keyCode, int modifiers) {
		return bindListener(condition, component, template, listener, null, keyCode, modifiers);
	}

	/**
	 * Only the key code and modifiers are passed on, so the rebuilt stroke is a key-pressed
	 * stroke.
	 */
	public static void bindListener(int condition, JComponent component, JComponent template, ActionListener listener, KeyStroke stroke) {
		bindListener(condition, component, template, listener, stroke.getKeyCode(), stroke.getModifiers());
	}

	/**
	 * The stroke and action go into the template's maps, while the ListenerAction gets the target
	 * component, so one component can host a binding that acts for another.
	 */
	public static Object bindListener(int condition, JComponent component,
		JComponent template, ActionListener listener, String name,
		int keyCode, int modifiers) {
		ListenerAction action = new ListenerAction(component, listener, name);
		KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, modifiers);
		Object key = new Object();
		template.getInputMap(condition).put(stroke, key);
		template.getActionMap().put(key, action);
		return key;
	}

	/**
	 * Maps another stroke to an existing action map key, such as one returned by bindListener,
	 * without adding a new action.
	 */
	public static void bindKey(int condition, Object key, JComponent component, int keyCode, int modifiers) {
		KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, modifiers);
		component.getInputMap(condition).put(stroke, key);
	}

	/**
	 * Suffix text for menus or tooltips: empty when there is no stroke, otherwise the stroke in
	 * brackets, for example " [Ctrl+S]" with the default "+" delimiter.
	 */
	public static String getAcceleratorText(KeyStroke stroke) {
		if (stroke == null) {
			return "";
		} else {
			return " [" + getKeyStrokeText(stroke) + "]";
		}
	}

	public static String getKeyStrokeText(KeyStroke stroke) {
		// Uses the look and feel's menu accelerator delimiter, falling back to "+" when none is
		// set and to a space when it is empty.
		String delimiter = UIManager.getString("MenuItem.acceleratorDelimiter");
		if (delimiter == null) {
			delimiter = "+";
		} else if (delimiter.length() == 0) {
			delimiter = " ";
		}
		StringBuilder keyText = new StringBuilder();
		int modifiers = stroke.getModifiers();
		// Modifier text such as "Ctrl+Shift" comes first, then the delimiter, then the key name.
		if (modifiers > 0) {
			keyText.append(KeyEvent.getKeyModifiersText(modifiers));
			keyText.append(delimiter);
		}

		int keyCode = stroke.getKeyCode();
		// A key code of zero marks a typed-character stroke, so its character is shown instead; a
		// space is shown by the VK_SPACE key name rather than as a blank.
		if (keyCode != 0) {
			keyText.append(KeyEvent.getKeyText(keyCode));
		} else {
			char keyChar = stroke.getKeyChar();
			if (keyChar == ' ') {
				keyText.append(KeyEvent.getKeyText(KeyEvent.VK_SPACE));
			} else {
				keyText.append(stroke.getKeyChar());
			}
		}
		return keyText.toString();
	}

}
