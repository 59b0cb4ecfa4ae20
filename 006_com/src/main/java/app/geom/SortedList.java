package app.geom;

import java.util.ArrayList;
import java.util.Comparator;

/**
 *  Manages a set of sorted intervals, for use by Tree Node. Elements are kept ordered by the
 *  given comparator, or by their natural order, and located by binary search. The lists are
 *  only used to store segments that overlap one node, so a list is typically only a few elements
 *  long. Given no duplicates, the SortedList acts as a set.
 */
class SortedList extends ArrayList{
	private static final int INITIAL_CAPACITY=1;
	private Comparator comparator;
	
	public SortedList(){
		super(INITIAL_CAPACITY);
		this.comparator=null;
	}
	
	public SortedList(Comparator c){
		super(INITIAL_CAPACITY);
		this.comparator=c;
	}
	
	/**
	 * A negative result -(k+1) names insertion point k, so -3 inserts at 2. An element the
	 * comparator rates equal is not added.
	 */
	public boolean insertSorted(Object o){ 
		final int index=binarySearch(o);
    if (index<0) {
      add(-(index+1),o);
      return true;
    }
    return false;
	}
  
	/**
	 * Finds by comparator, not equals; the int index picks ArrayList.remove(int).
	 */
	public boolean remove(Object o){
    final int index=binarySearch(o);
    if(index>-1){
      remove(index);
      return true;
    }
		return false;
	}
		
	/**
	 * Correct only while the list stays sorted by this comparator; without one, elements must be
	 * Comparable to each other.
	 */
	public int binarySearch(Object target){	
		int bottom = 0;
    int top = size() - 1;
    int middle;
    while(true){
      if (bottom > top) return -(bottom + 1);
			middle = (bottom + top) / 2;
      final Object value = get(middle);
      final int c;
			if (comparator != null)
				c = comparator.compare(value, target);
			else
				c = ((Comparable) value).compareTo(target);
      if (c < 0)
        bottom = middle + 1;
      else if (c > 0)
        top = middle - 1;
      else
        return middle;  
    }
  }
}
