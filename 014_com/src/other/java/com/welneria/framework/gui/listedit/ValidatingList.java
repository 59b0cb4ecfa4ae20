package com.welneria.framework.gui.listedit;

import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.util.ModelObject;
import com.welneria.framework.model.ValidationResult;

import java.awt.Component;

/**
 *
 * Edit list that validates its entries and reports the first validation failure
 * through the application's message handler.
 *
 *
 * @param <E> - List item type.
 */
public abstract class ValidatingList<E extends ModelObject> extends EditList<E>
{
	/**
	 * Constructor.
	 */
	public ValidatingList(final Component parent)
	{
		super(parent);
	}

	/**
	 * Validates the existing entries and returns a value indicating whether all entries are valid.
	 *
	 * @return Returns true if the entries are valid. Otherwise, false.
	 */
	public boolean validateEntries()
	{
		// Any pending edit is committed first so validation sees the current values.
		stopEditing();

		// Iterates all entries in list.
		for (E value : getItems())
		{
			ValidationResult vr = value.validate();

			// Checks if entry is invalid.
			if (!vr.isValid())
			{
				onInvalidEntry();

				// Puts focus on the table and selects the invalid entry.
				getTable().requestFocus();

				// indexOf returns the first equal item, so with duplicates the first equal one is
				// selected.
				final int row = getItems().indexOf(value);
				getTable().getSelectionModel().setSelectionInterval(row, row);

				// Creates a cell panel for the invalid entry and sets its caption.
				ValueCellPanel<E> valueCell = createCellPanel(value);
				valueCell.setCaption(vr.getTitle());

				FrameworkApplication.getInstance().showMessage(this, vr.getMessage(), null, 2);
				// Only the first invalid entry is reported; the rest are not checked.
				return false;
			}
		}

		return true;
	}

	/**
	 * Called when an invalid entry has been found.
	 */
	protected void onInvalidEntry()
	{
	}

	/**
	 * Narrowed to ValueCellPanel so validateEntries can call setCaption.
	 */
	@Override
	protected abstract ValueCellPanel<E> createCellPanel(final E value);
}
