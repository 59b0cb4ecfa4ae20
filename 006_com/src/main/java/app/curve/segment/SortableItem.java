/*
 * Wraps an item to be sorted together with layout bounds for it: start and end offsets and a
 * minimum span that any caller sets, and a preferred span, span and layer that only package code
 * sets. Ordering uses the comparator if one is set and otherwise the item's natural order. The
 * active flag starts true and the layer starts at -1.
 */
package app.curve.segment;

import graph.transform.SortKey;
import java.util.Comparator;

public class SortableItem implements SortKey, Comparable
{
    private Object item;
    private Comparator comparator;
    private double startOffset;
    private double endOffset;
    private double minSpan;
    private double span;
    /**
     * SequenceLayouter treats a negative layer as not placed and reads spans only from items with
     * a layer of zero or more.
     */
    private int layer = -1;
    private double preferredSpan;
    private double ratio;
    private boolean active = true;

    /**
     * Creates a new sortable item as a wrapper for a comparable one.
     * @throws NullPointerException if <code>item == null</code>
     */
    public SortableItem(Comparable item)
    {
        if(item == null) throw new NullPointerException();
        this.item = item;
        this.comparator = null;
    }

    /**
     * Creates a new sortable item for the given item and comparator.
     * @throws NullPointerException if <code>item == null</code>, or if <code>item</code> is not
     * <code>Comparable</code> and <code>comparator == null</code>
     */
    public SortableItem(Object item, Comparator comparator)
    {
        // The item must be Comparable unless a comparator is given, because compareTo falls back
        // to the item's natural order when no comparator is set.
        if(item == null) throw new NullPointerException();
        if(!(item instanceof Comparable) && comparator == null) throw new NullPointerException();
        this.item = item;
        this.comparator = comparator;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setItem(Object item)
    {
        // Same rule as the constructors: with no comparator, compareTo would cast the item to
        // Comparable.
        if(getComparator() == null && !(item instanceof Comparable))
        {
            throw new IllegalArgumentException("Object must be Comparable if no comparator is set!");
        }
        this.item = item;
    }

    public Object getItem()
    {
        return item;
    }

    public void setRatio(double ratio)
    {
        if(ratio < 0 || ratio > 1)
        {
            throw new IllegalArgumentException();
        }
        this.ratio = ratio;
    }

    public double getRatio()
    {
        return ratio;
    }

    public void setComparator(Comparator comparator)
    {
        // Rejecting null keeps an item that is not Comparable from losing its only means of
        // comparison.
        if(comparator == null) throw new NullPointerException();
        this.comparator = comparator;
    }

    public Comparator getComparator()
    {
        return comparator;
    }

    public double getStartOffset()
    {
        return startOffset;
    }

    public void setStartOffset(double startOffset)
    {
        if(startOffset < 0) throw new IllegalArgumentException();
        this.startOffset = startOffset;
    }

    public double getEndOffset()
    {
        return endOffset;
    }

    public void setEndOffset(double endOffset)
    {
        // Negative values throw IllegalArgumentException here, as in setStartOffset and
        // setMinSpan; zero is allowed.
        if(endOffset < 0) throw new IllegalArgumentException();
        this.endOffset = endOffset;
    }

    public double getMinSpan()
    {
        return minSpan;
    }

    public void setMinSpan(double minSpan)
    {
        if(minSpan < 0) throw new IllegalArgumentException();
        this.minSpan= minSpan;
    }

    void setPreferredSpan(double span)
    {
        this.preferredSpan= span;
    }

    public double getPreferredSpan()
    {
        return preferredSpan;
    }

    void setSpan(double span)
    {
        this.span = span;
    }

    public double getSpan()
    {
        return span;
    }

    void setLayer(int layer)
    {
        this.layer = layer;
    }

    public int getLayer()
    {
        return layer;
    }

    public int compareTo(Object obj)
    {
        final SortableItem that = (SortableItem)obj;
        final Comparator comp = getComparator();
        // Only this item's comparator is consulted; the other item's comparator is ignored.
        if (comp == null) return ((Comparable)this.getItem()).compareTo(that.getItem());
        return comp.compare(getItem(), that.getItem());
    }
}
