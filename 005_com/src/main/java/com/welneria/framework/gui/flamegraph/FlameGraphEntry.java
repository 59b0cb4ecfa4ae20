/*
 * One level (row) of a flame graph: a list of nodes plus an expanded flag. It finds the node under
 * a horizontal span, builds a narrower level from the nodes that lie within a given node, and
 * steps through the nodes for forward or backward text search. It writes the level as a node count
 * followed by each node, and trims trailing nodes across several levels. The list given to the
 * constructor is kept and is changed in place by removeBelow and extractTrailingItem.
 */
package com.welneria.framework.gui.flamegraph;

import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.SearchMode;
import com.welneria.framework.gui.quicksearch.TextMatcher;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class FlameGraphEntry<F extends FlameGraphNode>
{
    private List<F> items;
    private boolean expanded = false;

    public FlameGraphEntry(List<F> items)
    {
        super();
        this.items = items;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    public List<F> getItems()
    {
        return items;
    }

    /**
     * Positions are relative to parent, as fractions of its length when parent is non-null. The
     * scan returns the first node whose span contains start; failing that, the first node starting
     * after start, but only if it ends before end. For example, with nodes [0,0.3) and [0.5,0.8),
     * the span 0.4 to 0.9 returns the second node, while 0.4 to 0.7 returns null. The break
     * expects nodes ordered by start.
     */
    public F findItemAt(float start, float end, F parent)
    {
        for (FlameGraphNode item : items)
        {
            float itemStart = item.relativeStart(parent);
            float itemEnd = itemStart + item.relativeLength(parent);
            if (start >= itemStart && start < itemEnd)
                return (F) item;
            if (itemStart > start)
            {
                if (itemEnd < end)
                    return (F) item;
                break;
            }
        }
        return null;
    }

    public FlameGraphEntry<F> subEntry(F item)
    {
        // The new level gets a new list, but its nodes are the same objects as in this level.
        return new FlameGraphEntry<>(items.stream().filter(e -> e.contains(item)).collect(Collectors.toList()));
    }

    public F searchItem(SearchContext query, SearchMode mode, F from)
    {
        // Forward and backward search ...
        int index = indexForSearch(from, mode);
        // indexForSearch returns -1 when there is nothing to visit, so the loop is skipped and
        // null is returned.
        while (index > -1 && index < items.size())
        {
            FlameGraphNode item = items.get(index);
            if (TextMatcher.matches(item.getName(), getQueryChars(), query))
            {
                return (F) item;
            }
            // Every mode except previous steps forward.
            if (mode == SearchMode.QUICKSEARCH_PREVIOUS)
                --index;
            else
                ++index;
        }
        return null;
    }

    protected char[] getQueryChars()
    {
        return null;
    }

    /**
     * With no from node, previous starts at the last node and any other mode at the first. Next
     * and previous start one step past from, or return -1 at the end of the list. Any other mode
     * starts at from itself, so the current match can be found again. If from is not in the list,
     * indexOf gives -1, and next turns that into 0.
     */
    private int indexForSearch(F from, SearchMode mode)
    {
        int index = -1;
        if (from != null)
        {
            index = items.indexOf(from);
            if (mode == SearchMode.QUICKSEARCH_NEXT)
            {
                if (index < items.size() - 1)
                    ++index;
                else
                    index = -1;
            }
            else if (mode == SearchMode.QUICKSEARCH_PREVIOUS)
            {
                if (index > 0)
                    --index;
                else
                    index = -1;
            }
        }
        else
        {
            if (mode == SearchMode.QUICKSEARCH_PREVIOUS)
                index = items.size() - 1;
            else
                index = 0;
        }
        return index;
    }

    public void resetItems()
    {
        for (FlameGraphNode item : items)
        {
            item.onLoaded();
        }
    }

    public void write(ObjectOutputStream out) throws IOException
    {
        // The format is an int count followed by each node's own serialized form.
        out.writeInt(items.size());
        for (FlameGraphNode item : items)
        {
            item.write(out);
        }
    }

    public IndexedItem<F> extractTrailingItem(List<FlameGraphEntry<F>> ancestors, FlameGraphEntry<F> selected)
    {
        // This only acts on levels with more than two nodes; otherwise it returns null.
        if (items.size() > 2)
        {
            // Remove the last item.
            FlameGraphNode removed = items.remove(items.size() - 1);
            // Then remove the items starting at or after it from the other levels.
            int parentIndex = 1;
            for (FlameGraphEntry<F> ancestor : ancestors)
            {
                parentIndex += ancestor.removeBelow(removed.getStart());
            }
            // The returned index is 1 plus every node removed. For example, two ancestors losing 2
            // nodes each and selected losing 1 give 6.
            parentIndex += selected.removeBelow(removed.getStart());
            return new IndexedItem<>(parentIndex, (F) removed);
        }
        return null;
    }

    public int removeBelow(float position)
    {
        int removed = 0;
        // This removes every node whose start is at or after position, so the list must support
        // iterator removal.
        for (Iterator<F> iter = items.listIterator(); iter.hasNext();)
            if (iter.next().getStart() >= position)
            {
                removed++;
                iter.remove();
            }
        return removed;
    }

    public static class IndexedItem<F>
    {
        public final int index;
        public final F item;

        public IndexedItem(int index, F item)
        {
            this.index = index;
            this.item = item;
        }
    }
}
