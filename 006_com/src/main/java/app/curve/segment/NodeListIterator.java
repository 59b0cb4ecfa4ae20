package app.curve.segment;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the ranks of a layout and yields the node list of each rank rather than the rank
 * itself.
 */
final class NodeListIterator implements Iterator
	{

		/**
		 *  Creates a new instance of NodeListIterator
		 *@param  view     layout to iterate
		 */
		NodeListIterator(SegmentView view)  
		{
			this.list = view;
			this.index = 0;
		}

		/**
		 *  Test if there is at least one more element in the object.
		 *
		 *@return    <code>true</code> if there is at least one more element.
		 */
		public boolean hasNext()
		{
			// The size is read on every call, so ranks added to the view during iteration are
			// still visited.
			return this.index < this.list.size();
		}

		/**
		 *  Get the next element of the iteration.
		 *
		 *@return                             the next list of nodes in list.
		 *@exception  NoSuchElementException  is thrown if there aren't any
		 *      elements left.
		 */
		public Object next()
		{
			if (!this.hasNext())
			{
				throw new NoSuchElementException();
			}
			// The index moves forward before the next call, so each rank is returned exactly once.
			return this.list.get(this.index++).getNodes();
		}

		/**
		 *  remove is not supported by this iterator.
		 *
		 *@exception  UnsupportedOperationException  remove is not supported
		 *      by this iterator.
		 */
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
/**
		 *  The list for which to return the next element.
		 *
		 */
		private final SegmentView list;
/**
		 *  Index the list of the next element to return.
		 *
		 */
		private int index;
	}
