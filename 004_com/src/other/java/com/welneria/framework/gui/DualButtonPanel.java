/*
 * Holds two buttons made from the same text or icon. The label button is given out as the full
 * component and the main button as the compact one, and only the main button gets the action
 * listener. Static helpers build buttons with no margin and no focus painting, including shortcut
 * buttons that are also bound to a key stroke.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class DualButtonPanel extends ButtonPanelBase {
	private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

	private JButton labelButton;
	private JButton mainButton;

	public DualButtonPanel(String text, ActionListener listener) {
		labelButton = createTextButton(text);
		mainButton = createTextButton(text);
		addListener(listener);
	}

	public DualButtonPanel(Icon icon, ActionListener listener) {
		labelButton = createIconButton(icon);
		mainButton = createIconButton(icon);
		addListener(listener);
	}

	/**
	 * When no listener is given, a subclass that itself implements ActionListener is wired in
	 * instead; with neither, the main button gets no listener.
	 */
	private void addListener(ActionListener listener) {
		if (listener == null && this instanceof ActionListener) {
			mainButton.addActionListener((ActionListener) this);
		} else if (listener != null) {
			mainButton.addActionListener(listener);
		}
	}

	public JButton getMainButton() {
		return mainButton;
	}

	/**
	 * Both buttons get the same preferred size, so both forms take the same space.
	 */
	public void setButtonSize(Dimension size) {
		labelButton.setPreferredSize(size);
		mainButton.setPreferredSize(size);
	}

	@Override
	public void updateUi() {
		labelButton.updateUI();
		mainButton.updateUI();
	}

	public static ClickableButton createShortcutButton(String text, JComponent base, KeyStroke keyStroke, String label, ActionListener listener) {
		ClickableButton shortcutButton = createTextButton(text);
		shortcutButton.addActionListener(listener);
		// The tooltip is the label followed directly by the formatted key stroke, with no
		// separator added here.
		shortcutButton.setToolTipText(label + KeyBindings.formatKeyStroke(keyStroke));
		// The button's own fireActionPerformed is passed as the callback, with the key code and
		// modifiers taken from keyStroke, so invoking the binding notifies the button's listeners,
		// including listener.
		KeyBindings.bindKeyCode(0, shortcutButton, base, shortcutButton::fireActionPerformed, keyStroke.getKeyCode(),
				keyStroke.getModifiers());
		return shortcutButton;
	}

	public static ClickableButton createTextButton(String text) {
		return styleButton(new ClickableButton(text));
	}

	public static ClickableButton createIconButton(Icon icon) {
		return styleButton(new ClickableButton(icon));
	}

	public static ClickableButton styleButton(ClickableButton button) {
		button.setMargin(NO_MARGIN);
		button.setFocusPainted(false);
		return button;
	}

	@Override
	protected Component getCompactComponent(Object facetId, boolean contentValid) {
		return mainButton;
	}

	@Override
	protected Component getFullComponent(Object facetId, boolean selected, boolean contentValid) {
		return labelButton;
	}

	/**
	 * Button with a public fireActionPerformed method.
	 */
	public static class ClickableButton extends JButton {
		public ClickableButton(String caption) {
			super(caption);
		}

		public ClickableButton(Icon icon) {
			super(icon);
		}

		/**
		 * Widened from protected to public so that code outside the button can use it as a method
		 * reference, as createShortcutButton does.
		 */
		@Override
		public void fireActionPerformed(ActionEvent e) {
			super.fireActionPerformed(e);
		}
	}
}
