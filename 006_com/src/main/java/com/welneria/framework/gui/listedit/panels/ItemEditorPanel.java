/*
 * Editor panel that watches its item for property changes and, on commit, asks the list to reload
 * if a change arrived since the item was bound. setItem goes through bindItem, which moves the
 * listener from the old item to the new one and clears the dirty flag.
 */
package com.welneria.framework.gui.listedit.panels;

import com.welneria.framework.platform.Item;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ItemEditorPanel extends ListItemPanel implements PropertyChangeListener
{
	private boolean dirty;

	public ItemEditorPanel(EditableListPanel list)
	{
		super(list);
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void setLabel(String prefix)
	{
	}

	public void bindItem(Item item)
	{
		Item x = (Item) getItem();
		if (x != null)
		{
			x.removePropertyChangeListener(this);
		}

		// super.setItem is called here because calling the overridden setItem would loop back into
		// bindItem.
		super.setItem(item);

		if (item != null)
		{
			item.addPropertyChangeListener(this);
		}
		dirty = false;
	}

	@Override
	public void commit()
	{
		super.commit();
		if (dirty)
		{
			getList().onReload();
		}
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		// Only events from the currently bound item mark the panel dirty.
		if (e.getSource() == getItem())
		{
			dirty = true;
		}
	}

	@Override
	public void setItem(Object item)
	{
		bindItem((Item) item);
	}
}
