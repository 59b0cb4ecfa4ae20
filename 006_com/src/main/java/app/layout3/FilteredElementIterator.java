/*
 * Iterates over the manager's views, yielding the non-null result of mapElement for each view and
 * skipping views that map to null. One result is read ahead into pending, so hasNext may consume
 * views from the underlying iterator. Removal is not supported.
 */
package app.layout3;

import app.linked.Graph;
import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class FilteredElementIterator implements Iterator
{
	private final ModelViewManager owner;
	private final Iterator source;
	private Object pending;
	private boolean hasPending;

	FilteredElementIterator(ModelViewManager manager)
	{
		this.owner = manager;
		this.source = ModelViewManager.getViews(manager).iterator();
	}

	public boolean hasNext()
	{
		if (!hasPending)
			this.advance();
		return hasPending;
	}

	public Object next()
	{
		if (!hasPending)
			advance();
		if (hasPending)
		{
			hasPending = false;
			return pending;
		}
		else
		{
			throw new NoSuchElementException();
		}
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	abstract Object mapElement(Graph p0);

	/**
	 * Pulls views until one maps to a non-null element or the views run out.
	 */
	private void advance()
	{
		boolean done = NodeRealizer.debugFlag;

		while (source.hasNext() && !hasPending)
		{
			Graph view = (Graph) source.next();
			Object candidate = mapElement(view);
			if (candidate != null)
			{
				pending = candidate;
				hasPending = true;
				if (done)
					return;
			}
		}
	}
}
