/*
 * Holds one segment-tree node: a split value, two child links, and two sorted lists that store the
 * same intervals under different orderings. insertInterval and removeInterval change both lists
 * together and report true only when both were affected; leaves built by SegmentTree keep null
 * lists.
 */
package app.geom;

/**
 *  Represents a node in the segment tree. Each node stores lists of intervals.
 *
 * @see SegmentTree
 */
class TreeNode2{

	/**
	 * For a leaf this is its single endpoint; for an inner node, SegmentTree sets it to the
	 * midpoint of its two central endpoints.
	 */
	protected double median=0.0;
	//Split value between the left and right subtrees
  protected SortedList byLow=null;  // SortedList of intervals ordered by lower limit
	protected SortedList byHigh=null;    //SortedList of intervals ordered by upper limit
	protected TreeNode2 left=null;							// Left subnode 
	protected TreeNode2 right=null;						    // Right subnode

	public TreeNode2(){}
	
	/**
	 * Lists are created only when lastCompactNode is false, so a node built with true keeps null
	 * lists like a leaf.
	 */
	public TreeNode2(double median, boolean lastCompactNode) {
		this();
		this.median = median;
		if (!lastCompactNode) {
			byLow = new SortedList(new ProbeBase(true));
			byHigh = new SortedList(new ProbeBase(false));
		}
	}
	
	public double getMedian() {
		return median;
	}
	
	public void setMedian(double median) {
		this.median = median;
	}
	
	public TreeNode2 getLeft() {
		return left;
	}
	
	public void setLeft(TreeNode2 left) {
		this.left = left;
	}
	
	public TreeNode2 getRight() {
		return right;
	}
	
	public void setRight(TreeNode2 right) {
		this.right = right;
	}
	
	public SortedList getByLow() {
		return byLow;
	}
	
	public void setByLow(SortedList byLow) {
		this.byLow = byLow;
	}
	
	public SortedList getByHigh() {
		return byHigh;
	}
	
	public void setByHigh(SortedList byHigh) {
		this.byHigh = byHigh;
	}
	
	/**
	 * insertSorted refuses an element its comparator finds equal to one already present, so a
	 * duplicate returns false; both inserts always run, so one list may accept what the other
	 * refuses.
	 */
	public boolean insertInterval(Interval2 interval){
		boolean result=true;
		boolean insertedLow=byLow.insertSorted(interval);
		boolean insertedHigh=byHigh.insertSorted(interval);
		if (!insertedLow || !insertedHigh) result=false;
		return result;
	}

	public boolean removeInterval(Interval2 interval){
		boolean result=true;
		boolean foundLow=false;
		boolean foundHigh=false;
		// indexOf matches by equals in a linear scan, not by the list's comparator.
		int idx=byLow.indexOf(interval);
		if(idx>-1){
			byLow.remove(idx);
			foundLow=true;
		}
		idx=byHigh.indexOf(interval);
		if(idx>-1){
			byHigh.remove(idx);
			foundHigh=true;
		}
		if(!foundLow || !foundHigh) result=false;
		return result;
	}

  /**
   *  Returns a String representation, for developer information only. 
   */
 
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("SV:  ").append(getMedian()).append("\n");
		ret.append("IL:  ");
		SortedList il = getByLow();
		if (il != null) {
			for (int a = 0; a < il.size(); ++a) {
        final Interval2 interval = (Interval2)il.get(a);
				ret
          .append("[")
					.append(interval.low)
					.append(",")
					.append(interval.high)
					.append("], ");
			}
			// Drops the trailing separator; for an empty, non-null list it trims the two spaces
			// after the label instead.
			ret.setLength(ret.length() - 2);
			ret.append("\n");
		}
		else
			ret.append("empty\n");
		ret.append("IR:  ");
		il = getByHigh();
		if (il != null) {
			for (int a = 0; a < il.size(); ++a) {
        final Interval2 interval = (Interval2)il.get(a);
				ret
          .append("[")
					.append(interval.low)
					.append(",")
					.append(interval.high)
					.append("], ");
			}
			ret.setLength(ret.length() - 2);
		}
		else
			ret.append("empty");
		return ret.toString();
	}
}
