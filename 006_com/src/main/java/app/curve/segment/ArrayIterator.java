package app.curve.segment;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *  Iterator to iterate over array elements
 */
final class ArrayIterator implements Iterator
	{

		/**
		 *  Creates a new instance of ArrayIterator
		 *@param  _elements  array to be used for iteration
		 */
		ArrayIterator(Object[] _elements)
		{
			// The array is kept by reference, so later writes to it show up in the iteration.
			this.elements = _elements;
			this.index = 0;
		}

		/**
		 *  Test if there is another element in the array to be returned by  next .
		 *
		 *@return    True if the iteration has more elements.
		 */
		public boolean hasNext()
		{
			// An empty array gives no elements; a null array throws NullPointerException here.
			return this.index < this.elements.length;
		}

		/**
		 *  next object of the array.
		 *
		 *@return                             the next element of the iterator
		 *@exception  NoSuchElementException  thrown if all elements of the array has
		 *      been iterated
		 */
		public Object next()
		{
			if (!this.hasNext())
			{
				throw new NoSuchElementException();
			}
			// The index advances past each returned element and is never reset, so an iterator is
			// single use.
			return this.elements[this.index++];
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
		 *  array to be iterated
		 */
		private final Object[] elements;
/**
		 *  current index of this enumeration
		 */
		private int index;
	}
