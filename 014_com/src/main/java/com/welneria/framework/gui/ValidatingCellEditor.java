package com.welneria.framework.gui;

import com.welneria.framework.gui.undo.UndoableTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;

/**
 * Editor for editing a table cell with validation. This is a base
 * class for performing before-the-fact validation of text components in a cell
 * editor.
 */
public class ValidatingCellEditor extends DefaultCellEditor {
    private boolean         validationFailed = false;
    /**
     * The value the cell held when editing started, passed to the validator so it can compare old
     * and new.
     */
    private Object originalValue;

    /**
     * Creates a cell editor that edits with the given text field.
     *
     * @param editorField The text field used for editing.
     * @param validator The validator run when editing is about to be stopped.
     */
    public ValidatingCellEditor(JTextField editorField, CellValidator validator) {
        // The placeholder field passed to super is replaced when configureEditor overwrites
        // editorComponent and delegate.
        super(new UndoableTextField());
        configureEditor(editorField, validator);
    }

    /**
     * Creates a new editor for subclasses that call
     * {@link #configureEditor(JTextField, CellValidator)} themselves.
     */
    protected ValidatingCellEditor() {
        super(new UndoableTextField());
    }

    /**
     * Must run before the editor is used; it replaces the delegate and component that
     * DefaultCellEditor set up.
     */
    protected void configureEditor(JTextField editorField, CellValidator validator) {
        this.editorComponent = createEditorComponent(editorField);

        this.delegate = new DefaultCellEditor.EditorDelegate() {
            @Override
            public void setValue(Object anObject) {
                originalValue = anObject;
                editorField.setText((anObject != null) ? anObject.toString() : "");
                // Focus is requested later on the event queue, after the table has added and laid
                // out the editor.
                refocus();
            }


            @Override
            public Object getCellEditorValue() {
                return editorField.getText();
            }

            @Override
            public boolean stopCellEditing() {
                boolean valid = true;
                // A null validator accepts any text.
                if (validator != null && !validator.validate(ValidatingCellEditor.this, editorField.getText(), originalValue)) {
                    valid = false;
                    validationFailed = true;
                    // Editing stays active after a failed validation, and focus is sent back so
                    // the user can correct the value.
                    refocus();
                } else {
                    validationFailed = false;
                    fireEditingStopped();
                }
                return valid;
            }

            @Override
            public void cancelCellEditing() {
                validationFailed = false;
                super.cancelCellEditing();
            }
            
            private void refocus() {
                SwingUtilities.invokeLater(editorField::requestFocus);
            }
        };

        // Enter in the field calls the delegate, which stops editing and runs the validator.
        editorField.addActionListener(delegate);
    }

    protected JComponent createEditorComponent(JTextField editorField) {
        return editorField;
    }
    
    /**
     * Returns the component that is used to edit the cell value.
     */
    public JComponent getEditorComponent() {
        return editorComponent;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removeCellEditorListener(CellEditorListener l) {
        // The failure flag is reset when a listener detaches, so a table reusing this editor does
        // not see a stale failure.
        this.validationFailed = false;
        super.removeCellEditorListener(l);
    }

    /**
     * Returns whether the last attempt to stop editing failed validation.
     *
     * @return whether validation failed during an edit.
     */
    public boolean isValidationFailed() {
        return validationFailed;
    }
    
    /**
     * Sets the value of the editor.
     */
    public void setEditorValue(Object val) {
        this.delegate.setValue(val);
    }
    
    /**
     * Returns the window that contains the editor component.
     */
    public Window getEditorWindow() {
        return findWindow(editorComponent);
    }

    /**
     * Walks up parents; returns null if the editor is not inside any window.
     */
    private Window findWindow(Component cmp) {
        Container parent = cmp.getParent();
        if (parent == null) {
            return null;
        }
        if(parent instanceof Window) {
            return (Window)parent;
        }
        return findWindow(parent);
    }
    
    /**
     * Configures the focus traversal policy of the editor component.
     * 
     * @param policy the policy; can be <code>null</code>.
     */
    public void setEditorFocusPolicy(FocusTraversalPolicy policy) {
        editorComponent.setFocusTraversalPolicy(policy);
    }
    
    /**
     * Returns false to reject the text and keep the editor open.
     */
    public interface CellValidator {
        boolean validate(ValidatingCellEditor editor, String value, Object originalValue);
    }
}
