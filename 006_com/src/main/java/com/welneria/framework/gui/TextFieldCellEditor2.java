package com.welneria.framework.gui;

import com.welneria.framework.gui.undo.UndoTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;

/**
 * A cell editor that validates.
 *
 */
public class TextFieldCellEditor2 extends DefaultCellEditor {
	
	boolean invalid = false;
	Object value;
	
	public TextFieldCellEditor2(JTextField textField, CellValueValidator validator) {
		// The UndoTextField given to super is replaced in bindDelegate. The editor then uses the
		// field passed in.
		super(new UndoTextField());
		bindDelegate(textField, validator);
	}
	
	public JComponent getEditorComponent() {
		return editorComponent;
	}

	/**
	 * Subclasses using this constructor must call bindDelegate themselves.
	 */
	protected TextFieldCellEditor2() {
		super(new UndoTextField());
	}

	/**
	 * Replaces the editor delegate after the superclass constructor finishes
	 * @param textField the text field used for editing
	 */
	protected void bindDelegate(JTextField textField, CellValueValidator validator) {
		editorComponent = wrapField(textField);
		// Replaces the delegate made by the superclass constructor. The action listener makes
		// Enter end editing through the validator.
		delegate = new FieldEditorDelegate(this, textField, validator);
		textField.addActionListener(delegate);
	}
	
	/**
	 * Gives subclasses a chance to wrap the field (just once) and install focus policies etc.
	 * on the wrapping component.
	 * @param field the editor component derived from this.
	 * @return the field or a wrapping component
	 */
	protected JComponent wrapField(JTextField field) {
		return field;
	}

	@Override
	public void removeCellEditorListener(CellEditorListener l) {
		// Clears the invalid flag when a listener is removed, so the next edit starts valid.
		invalid = false;
		super.removeCellEditorListener(l);
	}

	/**
	 * When true, the changed value of the editor isn't saved.
	 * @return true, if the the user-supplied value wasn't accepted.
	 */
	public boolean isInvalid() {
		return invalid;
	}

	/**
	 * Sets the value of the editor component.
	 * @param newValue the value of the underlying TextField.
	 */
	public void setEditorValue(Object newValue) {
		delegate.setValue(newValue);
	}
	
	/**
	 * Gets the window associated with the input field.
	 * @return the parent window in which the input field is displayed.
	 */
	public Window getParentWindow() {
		return findWindow(editorComponent);
	}
	
	private Window findWindow(Component component) {
		// Walks up through the parents. Returns null if the editor is not inside any window.
		Container parent = component.getParent();
		if (parent == null) {
			return null;
		}
		if (parent instanceof Window) {
			return (Window) parent;
		}
		return findWindow(parent);
	}

	public void setFocusPolicy(FocusTraversalPolicy focusPolicy) {
		// Applies to the wrapping component from wrapField, which may not be the text field
		// itself.
		editorComponent.setFocusTraversalPolicy(focusPolicy);
	}

	// makes the method reachable from FieldEditorDelegate in this package
	@Override
	protected void fireEditingStopped() {
		super.fireEditingStopped();
	}
}
