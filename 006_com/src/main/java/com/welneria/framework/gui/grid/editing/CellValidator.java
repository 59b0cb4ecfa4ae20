/*
 * Checks each edited cell by asking the row at the edited index to validate the old and new values
 * against the column, and stores the outcome in the panel's valid flag. When a check fails with a
 * message, the message is shown once. A FocusRequester is then queued to put focus back in the
 * editor and allow the next report.
 */
package com.welneria.framework.gui.grid.editing;

import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.PagePanel;
import com.jidesoft.grid.TextFieldCellEditor;
import com.jidesoft.validation.TableValidationObject;
import com.jidesoft.validation.ValidationObject;
import com.jidesoft.validation.ValidationResult;
import com.jidesoft.validation.Validator;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

class CellValidator implements Validator {
    final ExpandableTablePanel owner;
    /**
     * Set once a message is shown and cleared by FocusRequester, so repeated validations before
     * that runs show no second message.
     */
    boolean reportedError;

    CellValidator(ExpandableTablePanel owner) {
        this.owner = owner;
    }

    public ValidationResult validating(ValidationObject obj) {
        TableValidationObject o = (TableValidationObject) obj;
        ValidationResult result = owner.getEntryAt(o.getRow()).validate(o.getOldValue(), o.getNewValue(), o.getColumn(), owner);
        if (!result.isValid() && result.getMessage() != null && !reportedError) {
            TableCellEditor editor = owner.table.getCellEditor();
            Component focus = null;
            // Only these two editor kinds expose a component to refocus; for any other editor,
            // focus stays null and nothing is refocused.
            if (editor instanceof DefaultCellEditor) {
                focus = ((DefaultCellEditor) editor).getComponent();
            } else if (editor instanceof TextFieldCellEditor) {
                focus = ((TextFieldCellEditor) editor).getTextField();
            }
            Component target = owner.getTarget();
            if (target instanceof PagePanel) {
            	((PagePanel) target).register();
            }
            AppFramework.getInstance().showMessage(owner, result.getMessage(), 2);
            reportedError = true;
            SwingUtilities.invokeLater(new FocusRequester(this, focus));
        }
        owner.valid = result.isValid();
        return result;
    }

}
