package com.welneria.framework.gui.listedit.panels;

import com.welneria.framework.AppFramework;
import com.welneria.framework.platform.Item;
import com.welneria.framework.platform.ValidationResult2;

import java.awt.Component;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * List panel whose items can be validated together.
 * <p>
 * Subclasses must (at a minimum) provide an {@link ItemEditorPanel} for rendering and editing
 * items in the list.
 */
abstract public class ValidatingListPanel extends EditableListPanel
{
	public ValidatingListPanel(Component parent)
	{
		super(parent);
	}

	/** Factory method that creates a suitable editor for the given item. */
	abstract protected ItemEditorPanel createEditor(Item item);

	@Override
	protected ListItemPanel createItemPanel(Object item)
	{
		// Items must implement Item or this cast throws.
		return createEditor((Item) item);
	}

	/**
	 * Validates every item; the first invalid one is selected and its message shown.
	 */
	public boolean validateItems()
	{
		// Commits the open editor first so its pending edits are validated.
		refreshEditor();
		// Stops at the first invalid item in list order; later items are not checked.
		for (Item item : (List<Item>) getItemsView())
		{
			ValidationResult2 result = item.validate();
			if (!result.isValid())
			{
				onValidationFailed();
				getTable().requestFocus();
				int row = getItemsView().indexOf(item);
				getTable().getSelectionModel().setSelectionInterval(row, row);
				// Builds a separate editor just to set a label; it is not attached to the table.
				ItemEditorPanel editor = createEditor(item);
				editor.setLabel(result.getLabel());
				AppFramework app = AppFramework.getInstance();
				app.showMessage(this, result.getMessage(), JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		return true;
	}

	protected void onValidationFailed()
	{
	}
}
