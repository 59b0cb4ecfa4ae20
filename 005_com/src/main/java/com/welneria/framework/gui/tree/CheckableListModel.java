package com.welneria.framework.gui.tree;

/**
 * The list that holds checkable items: it is marked modified when an item is checked or unchecked
 * and hears about each real change of an item's state.
 */
public interface CheckableListModel
{
	void setModified(boolean modified);

	void checkStateChanged(CheckableItem item);
}
