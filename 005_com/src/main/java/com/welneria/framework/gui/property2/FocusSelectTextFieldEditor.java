/*
 * Cell editor for text values that selects the whole text when its field gains focus, except when
 * focus returns after a temporary loss such as a window switch. The editor registers itself as
 * focus listener on the text field it creates. focusLost records whether the loss was temporary,
 * and focusGained reads that flag. wrapInPanel puts a component in a non-opaque panel that passes
 * any focus it receives on to the text field.
 */
package com.welneria.framework.gui.property2;

import com.jidesoft.grid.TextFieldCellEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Select the text in the cell when the editor gains focus.
 */
public class FocusSelectTextFieldEditor extends TextFieldCellEditor
		implements FocusListener {

	/**
	 * Set by each focusLost call; true stops the next focusGained from selecting the text again.
	 */
	private boolean focusLostTemporarily;

	public FocusSelectTextFieldEditor() {
		this(String.class);
	}

	public FocusSelectTextFieldEditor(final Class type) {
		super(type);
	}

	@Override
	protected JTextField createTextField() {
		// The text field comes from the superclass; registering this editor on it lets its own
		// focus callbacks run for that field.
		final JTextField _textField = super.createTextField();
		_textField.addFocusListener(this);
		return _textField;
	}

	protected JPanel wrapInPanel(final Component component) {
		final JPanel panel = new JPanel(new BorderLayout(3, 0));
		panel.setOpaque(false);
		panel.add(component, BorderLayout.CENTER);

		forwardFocusToTextField(panel);
		return panel;
	}

	protected void forwardFocusToTextField(final JComponent component) {
		// ensure that the component can get focus
		component.setFocusable(true);

		component.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				// Uses the inherited text field, which must already exist by the time the panel
				// gets focus.
				_textField.requestFocus();
			}
		});
	}

	@Override
	public void focusGained(final FocusEvent e) {
		if (!focusLostTemporarily) {
			_textField.setSelectionStart(0);
			_textField.setSelectionEnd(_textField.getText().length());
			_textField.requestFocus();
		}
	}

	@Override
	public void focusLost(final FocusEvent e) {
		focusLostTemporarily = e.isTemporary();
	}

}
