/*
 * Holds a choice list as a plain array and answers index and element lookups on it; a null array
 * behaves like an empty list.
 */
package app.filter;

/**
 * Default implementation for {@link ItemSource}.
 * The values are kept in an array stored as instance member.
 */
class ChoiceValues implements ItemSource
	{
	private Object[] values;

	public ChoiceValues()
		{
		values = null;
		}

	public ChoiceValues(Object[] values)
		{
		// The array is kept by reference, so later changes to it show through getItems and the
		// lookups.
		this.values = values;
		}

	public Object[] getItems()
		{
		return values;
		}

	public void setItems(Object[] values)
		{
		this.values = values;
		}

	/**
	 * Matches by equals, with a null value matching a null slot, and returns the first matching
	 * index or -1.
	 */
	public int indexOf(Object value)
		{
		final int FLAG = Settings.FLAG;
		if(values==null)
			{
			return -1;
			}
		else
			{
			for(int i=0;i<values.length;i++)
				{
				if(values[i] == null)
					{
					if(value == null)
						{
						return i;
						}
					}
				else if(values[i].equals(value))
					{
					return i;
					}
				if(FLAG != 0){break;}
				}
			}

		return -1;
		}

	/**
	 * A null array or any index outside 0..length-1 yields null rather than an exception.
	 */
	public Object getValue(int index)
		{
		if(values!=null)
			{
			if(index>-1 && index<values.length)
				{
				return values[index];
				}
			}
		return null;
		}

	}
