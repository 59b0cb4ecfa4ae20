package com.welneria.framework.gui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Small buttons that sit inside another component, such as a table cell or the cell editor's text
 * field. They never take the focus, so the table or the text field keeps editing while one is
 * clicked.
 */
public class InlineButtons {

	private InlineButtons() {
	}

	public static InlineButton createButton(String text) {
		return new InlineButton(text);
	}

	/**
	 * A button shown next to the given text field. Clicking it, or pressing the key stroke while
	 * the text field has the focus, runs the action; the key stroke is named in the tool tip.
	 */
	public static InlineButton createTextFieldButton(String text, JTextField textField, KeyStroke keyStroke,
			String toolTip, ActionListener action) {
		InlineButton button = new InlineButton(text);
		button.addActionListener(action);
		if (keyStroke != null) {
			String actionKey = "inlineButton." + text;
			textField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, actionKey);
			textField.getActionMap().put(actionKey, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					button.doClick(0);
				}
			});
			toolTip = toolTip + " (" + keyStrokeText(keyStroke) + ")";
		}
		button.setToolTipText(toolTip);
		return button;
	}

	private static String keyStrokeText(KeyStroke keyStroke) {
		String modifiers = KeyEvent.getModifiersExText(keyStroke.getModifiers());
		String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
		return modifiers.isEmpty() ? key : modifiers + "+" + key;
	}

	/**
	 * A flat button with a narrow margin that does not take the focus.
	 */
	public static class InlineButton extends JButton {

		public InlineButton(String text) {
			super(text);
			setFocusable(false);
			setMargin(new Insets(0, 4, 0, 4));
		}
	}
}
