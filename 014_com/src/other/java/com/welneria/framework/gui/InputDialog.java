/*
 * Shows a text-entry prompt in an option pane and returns the trimmed text, or null on cancel.
 * promptValidated repeats promptOnce until the validator accepts the answer. Each retry starts
 * again from initialValue, not from the rejected text.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.UndoableTextField;
import com.install4j.runtime.alert.AlertOptionPane;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class InputDialog extends AlertOptionPane {
	
	public static interface Validator {
		boolean isValid(String result);
	}
	
	public static String promptValidated(Component parentComponent,
	          String message, String title,
	          String initialValue, Validator validator) {
		while(true) {
			String result = promptOnce(parentComponent, message, title, initialValue);
			if(result == null) return null;
			// A null validator accepts any answer; the validator sees the trimmed text.
			if((validator != null) && !validator.isValid(result)) continue;
			return result;
		}
	}
	
	private static String promptOnce(Component parentComponent,
	          String message, String title,
	          String initialValue) {
		
		JTextField inputField = new UndoableTextField(initialValue);
		inputField.addAncestorListener(new FocusOnAncestorListener());
		
		JPanel panelWithInputField = new JPanel(new MigLayout("insets 10 0 5 0", "[grow]", "[]"));
		panelWithInputField.add(inputField, "growx");
		
		DialogOption result = (DialogOption)selectOption(parentComponent, new Object[] {message, panelWithInputField},
				title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, IconLoader.questionIcon, 
				DialogOption.OK, DialogOption.CANCEL, false);
        // Only an OK answer yields text; any other option gives null.
        if(result.isOk()) return inputField.getText().trim();
        return null;
	}
}
