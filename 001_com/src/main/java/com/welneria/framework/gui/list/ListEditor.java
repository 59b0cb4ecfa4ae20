package com.welneria.framework.gui.list;

/**
 * The operations a list editor offers on its rows; the editor actions call them.
 */
public interface ListEditor {
	/** Adds a new row. */
	void insertItem();

	/** Opens the selected row for editing. */
	void editItem();

	/** Adds a copy of the selected row below it. */
	void duplicateItem();

	/** Removes the selected rows, after the user confirmed. */
	void removeItems();

	void moveUp();

	void moveDown();

	/** Enables or disables the selected rows. */
	void setSelectedEnabled(boolean enabled);
}
