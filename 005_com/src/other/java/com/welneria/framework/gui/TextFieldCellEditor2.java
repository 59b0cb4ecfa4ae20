/*
 * Cell editor around a text field whose delegate, installed by configure, consults an optional
 * validator before editing may stop. A rejected value sets the invalid flag, returns focus to the
 * field and keeps the editor open. Cancelling, or removing a listener, clears the flag. The
 * original cell value is kept so that the validator sees it beside the typed text.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.undo.BasePanel;
import com.jidesoft.swing.SelectAllUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;

public class TextFieldCellEditor2 extends DefaultCellEditor {
	public interface CellValidator {
		boolean validate(TextFieldCellEditor2 editor, String stringValue, Object value);
	}

	private boolean invalid = false;

	private Object value;

	public TextFieldCellEditor2(JTextField field, CellValidator validator) {
		super(new BasePanel());
		configure(field, validator);
	}

	public JComponent getEditorComponent() {
		return editorComponent;
	}

	/**
	 * Keeps the superclass's BasePanel setup; a subclass must call configure to install its own
	 * field and validating delegate.
	 */
	protected TextFieldCellEditor2() {
		super(new BasePanel());
	}

	protected void configure(final JTextField field, final CellValidator validator) {
		SelectAllUtils.install(field);
		this.editorComponent = createEditorComponent(field);
		// Replaces the delegate that the superclass constructor set up, just as the line above
		// replaces its editor component.
		delegate = new DefaultCellEditor.EditorDelegate() {

			private boolean stopping;

			@Override
			public void setValue(Object value) {
				TextFieldCellEditor2.this.value = value;
				field.setText((value != null) ? value.toString() : "");
				refocus();
			}

			@Override
			public Object getCellEditorValue() {
				return field.getText();
			}

			@Override
			public boolean stopCellEditing() {
				// A re-entrant call, for example one triggered by the focus change or the
				// listeners below, returns false while a stop is already in progress.
				if (stopping) {
					return false;
				}
				stopping = true;
				try {
					if (validator != null) {
						String text = field.getText();
						if (!validator.validate(TextFieldCellEditor2.this, text, value)) {
							invalid = true;
							// Restore focus to the field so that the editor
							// stays open.
							refocus();
							return false;
						}
					}
					// Focus moves to the editor's parent before listeners are told that editing
					// stopped.
					Container parent = editorComponent.getParent();
					if (parent != null) {
						parent.requestFocus();
					}

					invalid = false;
					fireEditingStopped();

					return true;
				} finally {
					stopping = false;
				}
			}

			@Override
			public void cancelCellEditing() {
				invalid = false;
				super.cancelCellEditing();
			}

			private void refocus() {
				// Request focus once pending events have been processed
				SwingUtilities.invokeLater(field::requestFocus);
			}
		};
		// Pressing Enter in the field reaches the delegate's actionPerformed, which stops editing
		// through the validating path.
		field.addActionListener(delegate);
	}

	protected JComponent createEditorComponent(final JTextField field) {
		return field;
	}

	@Override
	public void removeCellEditorListener(CellEditorListener l) {
		invalid = false;
		super.removeCellEditorListener(l);
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setValue4(final Object rec) {
		delegate.setValue(rec);
	}

	/**
	 * @return Window that currently contains the editor
	 */
	public Window getWindow() {
		return findWindow(this.editorComponent);
	}

	private Window findWindow(Component comp) {
		// Walks up the parent chain and returns null when the editor is not inside any window.
		Container parent = comp.getParent();
		if (parent == null) {
			return null;
		}
		if (parent instanceof Window) {
			return (Window) parent;
		}
		return findWindow(parent);
	}

	public void setFocusTraversalPolicy(FocusTraversalPolicy policy) {
		this.editorComponent.setFocusTraversalPolicy(policy);
	}
}
