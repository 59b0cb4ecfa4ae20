/*
 * Builds a DualPanel from two separately created but identically styled FlatLaf buttons. Static
 * factories build the compact text, icon and shortcut buttons it uses. Size changes and UI
 * refreshes always go to both buttons together.
 */
package com.welneria.framework.gui;

import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.ui.FlatBorder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Supplies two identical buttons, one as the primary and one as the secondary
 * component. Only the primary button receives the action listener.
 */
public class DualButtonPanel extends DualPanel {

	private static final Insets marginInsets = new Insets(1, 5, 1, 5);

	private JButton secondaryButton;
	private JButton primaryButton;

	/**
	 * The tooltip is the given text with the formatted key stroke appended directly. The key
	 * action fires the button's own listeners, so the shortcut and a click reach the same
	 * listener.
	 */
	public static InsetFlatButton createShortcutButton(String text, JComponent parent, KeyStroke stroke, String tooltip,
			ActionListener listener) {
		InsetFlatButton result = createTextButton(text);
		result.addActionListener(listener);
		result.setToolTipText(tooltip + ActionRegistry.formatKeyStroke(stroke));
		ActionRegistry.registerKeyAction(0, result, parent, result::fireActionPerformed,
				stroke.getKeyCode(), stroke.getModifiers());
		return result;
	}

	public static InsetFlatButton createTextButton(String text) {
		return styleButton(new InsetFlatButton(text));
	}

	public static InsetFlatButton createIconButton(Icon icon) {
		return styleButton(new InsetFlatButton(icon));
	}

	public static InsetFlatButton styleButton(InsetFlatButton button) {
		button.setMargin(marginInsets);
		button.setFocusPainted(false);
		return button;
	}

	public DualButtonPanel(String label, ActionListener listener) {
		secondaryButton = createTextButton(label);
		primaryButton = createTextButton(label);
		addListener(listener);
	}

	public DualButtonPanel(Icon icon, ActionListener listener) {
		secondaryButton = createIconButton(icon);
		primaryButton = createIconButton(icon);
		addListener(listener);
	}

	private void addListener(ActionListener listener) {
		// With no listener given, a subclass that itself implements ActionListener is wired in. If
		// neither holds, the primary button gets no listener at all.
		if (listener == null && this instanceof ActionListener) {
			primaryButton.addActionListener((ActionListener) this);
		} else if (listener != null) {
			primaryButton.addActionListener(listener);
		}
	}

	public JButton getPrimaryButton() {
		return primaryButton;
	}

	public void setButtonSize(Dimension size) {
		secondaryButton.setPreferredSize(size);
		primaryButton.setPreferredSize(size);
	}

	@Override
	public void refreshUI() {
		secondaryButton.updateUI();
		primaryButton.updateUI();
	}

	@Override
	protected Component getPrimaryComponent(Object attrs, boolean wallpapered) {
		return primaryButton;
	}

	@Override
	protected Component getSecondaryComponent(Object attrs, boolean wallpapered, boolean selected) {
		return secondaryButton;
	}

	public static class InsetFlatButton extends FlatButton {

		public InsetFlatButton(String text) {
			this.setText(text);
		}

		public InsetFlatButton(Icon icon) {
			this.setIcon(icon);
		}

		@Override
		public void updateUI() {
			super.updateUI();
			// Installing the border inside updateUI means a look-and-feel switch, which brings a
			// fresh border, is followed by this one again.
			setBorder(new FlatBorder() {
				// while the insets are measured, the button is not treated as a cell editor
				boolean measuring;

				@Override
				public Insets getBorderInsets(Component c, Insets insets) {
					measuring = true;
					try {
						// The flag is reset in finally, so a throwing measurement cannot leave the
						// cell-editor check switched off.
						return super.getBorderInsets(c, insets);
					} finally {
						measuring = false;
					}
				}

				@Override
				protected boolean isCellEditor(Component c) {
					return !measuring && super.isCellEditor(c);
				}

			});
		}

		@Override
		public void fireActionPerformed(ActionEvent event) {
			super.fireActionPerformed(event);
		}
	}

}
