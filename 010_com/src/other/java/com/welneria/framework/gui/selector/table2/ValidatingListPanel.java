/*
 * Editable list panel for items that can validate themselves. validateItems checks the items in
 * list order and stops at the first invalid one. The child panel for each row is an ItemEditor
 * built by createEditor.
 */
package com.welneria.framework.gui.selector.table2;

import com.welneria.framework.AppServices;
import com.welneria.framework.validation.ValidatableItem;
import com.welneria.framework.validation.ValidationResult;

import java.awt.Component;

public abstract class ValidatingListPanel<E extends ValidatableItem> extends EditableListPanel<E> {

	public ValidatingListPanel(Component owner) {
		super(owner);
	}

	public boolean validateItems() {
		// Closes the open editor before the items are checked.
		closeEditing();
		for (E item : getItems()) {
			ValidationResult vr = item.getValidation();
			if (!vr.isValid()) {
				onValidationStart();
				getEditTable().requestFocus();
				int index = getItems().indexOf(item);
				// Selecting the row also expands it through the table's selection listener.
				getEditTable().getSelectionModel().setSelectionInterval(index, index);
				// Builds a new editor through createEditor to show the field error.
				ItemEditor<E> ip = createEditor(item);
				ip.showError(vr.getFieldError());
				AppServices.getInstance().showAlert(this, vr.getMessage(), null, 2);
				return false;
			}
		}
		// Also true for an empty list.
		return true;
	}

	protected void onValidationStart() {
	}

	protected abstract ItemEditor<E> createEditor(E item);

	@Override
	protected ItemEditor<E> createChildPanel(E item) {
		// ItemEditor must be a subtype of ExpandedRowPanel for this override to compile, so each
		// expanded row is an ItemEditor.
		return createEditor(item);
	}
}
