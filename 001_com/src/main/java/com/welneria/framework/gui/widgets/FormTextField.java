package com.welneria.framework.gui.widgets;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * A text field of a settings form. When the user tabs into it, its text is selected, so typing
 * replaces the value; a click keeps the caret where it was placed.
 */
public class FormTextField extends JTextField {

	public FormTextField() {
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (e.getCause() == FocusEvent.Cause.TRAVERSAL_FORWARD || e.getCause() == FocusEvent.Cause.TRAVERSAL_BACKWARD) {
					selectAll();
				}
			}
		});
	}
}
