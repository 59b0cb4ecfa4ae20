package com.welneria.framework.gui.listedit;

import com.welneria.framework.util.ModelObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * List cell panel implementation for {@link ModelObject} values that tracks changes of the value.
 *
 * @param <E> - List element type.
 */
public class ValueCellPanel<E extends ModelObject> extends ListCellPanel<E> implements PropertyChangeListener
{
	/** Listener variable used to indicate when the value is modified. */
	private boolean modified;

	/**
	 * Constructor.
	 *
	 * @param list The owner of the cell.
	 */
	public ValueCellPanel(EditList<E> list)
	{
		super(list);
	}

	/**
	 * Sets the caption.
	 *
	 * @param caption The caption to set.
	 */
	public void setCaption(String caption)
	{
	}

    @Override
	public void setValue(E value)
	{
		// The listener moves from the old value to the new one so events from a replaced value are
		// not counted.
		ModelObject existingValue = (ModelObject) getValue();

		if (existingValue != null)
		{
			existingValue.removePropertyChangeListener(this);
		}

		super.setValue(value);

		if (value != null)
		{
			value.addPropertyChangeListener(this);
		}

		// A new value starts unmodified, even if adding the listener fired events.
		modified = false;
	}

	@Override
	public final void commit()
	{
		super.commit();

		// Subclass changes are written first, so property events they trigger count towards
		// modified.
		commitChanges();

		// The list is notified only if the value fired a property change since setValue; modified
		// is not reset here.
		if (modified)
		{
			getList().modified();
		}
	}

	/**
	 * Called on commit before the list is notified of a modification. Does nothing by default.
	 */
	protected void commitChanges()
	{
	}

	/**
	 * Handles property change events published by the value to track when the cell's value is changed.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Events from other sources, such as nested objects, are ignored.
		if (evt.getSource() == getValue())
		{
			modified = true;
		}
	}
}
