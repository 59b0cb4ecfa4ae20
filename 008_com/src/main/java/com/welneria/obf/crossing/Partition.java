/*
 * Wraps an item with cost bounds, a ratio, an index and flags, and orders wrappers by their items
 * so that Sorter can sort them. Order comes from the receiver's comparator, or from the item's
 * compareTo when no comparator is set. Construction and setItem keep the rule that an item lacking
 * Comparable needs a comparator. Index, reach and priority can be set only within the package, and
 * the index stays -1 until set.
 */
package com.welneria.obf.crossing;

import com.welneria.obf.graph.util.Sorter;
import java.util.Comparator;

/**
 * Sortable holder of an item, ordered by its comparator or, if none is set,
 * by the item's natural order.
 */

public class Partition implements Comparable, Sorter.Sortable {

    private double ratio;

    private Object item;

    private Comparator comparator;

    private double minCost;

    private double maxCost;

    private double limit;

    /**
     * A value of -1 means no index has been assigned; CompositeCost compares the indexes of two
     * partitions in strict mode.
     */
    private int index = -1;

    private double reach;

    private double priority;

    private boolean enabled = true;

    /**
     * Leaves the comparator null, so ordering relies on the item's own compareTo; a null item is
     * rejected.
     */
    public Partition(Comparable item) {
        if(item == null) {
            throw new NullPointerException();
        }
        this.item = item;
        comparator = null;
    }

    public Partition(Object item, Comparator comparator) {
        if(item == null) throw new NullPointerException();
        // A null comparator is accepted only when the item is Comparable, since compareTo would
        // otherwise have nothing to order by.
        if(!(item instanceof Comparable) && comparator == null) {
            throw new NullPointerException();
        }
        this.item = item;
        this.comparator = comparator;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    public void setItem(Object item) {
        // The Comparable check applies only while no comparator is set; once one is set, any
        // object type is accepted.
        if(getComparator() == null) {
            if(!(item instanceof Comparable)) {
                throw new IllegalArgumentException(
                        "Object must be Comparable if no comparator is set!");
            }
        }
        this.item = item;
    }

    public Object getItem() {
        return item;
    }

    public void setRatio(double ratio) {
        // Ratio must lie in the closed range 0 to 1; 1.5 or -0.1 throws, while 0 and 1 pass.
        if(((ratio < 0d)
                || (ratio > 1d))) {
            throw new IllegalArgumentException();
        }
        this.ratio = ratio;
    }

    public double getRatio() {
        return ratio;
    }

    public void setComparator(Comparator comparator) {
        // Rejecting null keeps an existing comparator in place, so once a comparator is set,
        // ordering cannot fall back to the item's natural order.
        if(comparator == null) {
            throw new NullPointerException();
        }
        this.comparator = comparator;
    }

    public Comparator getComparator() {
        return comparator;
    }

    public double getMinCost() {
        return minCost;
    }

    public void setMinCost(double minCost) {
        if(minCost < 0d) {
            throw new IllegalArgumentException();
        }
        this.minCost = minCost;
    }

    public double getMaxCost() {
        return maxCost;
    }

    public double getLimit() {
        return limit;
    }

    public void setMaxCost(double maxCost) {
        if(maxCost < 0d) {
            throw new IllegalArgumentException();
        }
        this.maxCost = maxCost;
    }

    public void setLimit(double limit) {
        if(limit < 0d) {
            throw new IllegalArgumentException();
        }
        this.limit = limit;
    }

    void setReach(double reach) {
        this.reach = reach;
    }

    public double getReach() {
        return reach;
    }

    void setPriority(double priority) {
        this.priority = priority;
    }

    public double getPriority() {
        return priority;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public int compareTo(Object o) {
        Partition other = (Partition) o;
        // Only this partition's comparator is consulted, not the other's; an argument that is not
        // a Partition fails the cast with ClassCastException.
        Comparator comparator = getComparator();
        if(comparator == null) {
            return ((Comparable) getItem()).compareTo(other.getItem());
        }
        return comparator.compare(getItem(), other.getItem());
    }


}
