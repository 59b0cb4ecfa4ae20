/*
 * Call tree detail panel whose path entries remember whether each selected path is cumulated,
 * which here means non-terminal. A terminal path is shown through its parent path. The word
 * cumulated is added to an entry's label and export only when isAllCumulated() is false, so a
 * uniformly cumulated selection is not marked entry by entry.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.allocation2.SelectionPath;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import org.jdom2.Element;

public class CumulatedTreePanel extends AllocationCallTreeView
{
    // true only if there are paths and all of them are cumulated
    private static boolean allCumulated(SelectionPath[] paths)
    {
        // Null means no path has been seen yet, and an empty array leaves it null and yields
        // false. Example: two non-terminal paths give true, while a non-terminal path followed by
        // a terminal one returns false on the second.
        Boolean result = null;
        for (SelectionPath path : paths)
        {
            boolean cumulated = !path.isTerminal();
            if (result != null && result.booleanValue() != cumulated)
            {
                return false;
            }
            result = cumulated;
        }
        return result == null ? false : result;
    }

    public CumulatedTreePanel(AggregationLevel aggregation, SelectionPath[] paths, HeapWalkerView walkerView)
    {
        super(aggregation, paths, allCumulated(paths), walkerView);
    }

    @Override
    protected PathEntry createEntry(SelectionPath[] paths, int index)
    {
        SelectionPath path = paths[index];
        SelectionPath parent = path;
        // A terminal path is displayed from its parent, while the original path is kept as the
        // item that decides the cumulated marker.
        if (path.isTerminal())
        {
            parent = (SelectionPath) path.getParent();
        }
        return new CumulatedNode(parent, path);
    }

    private class CumulatedNode extends PathEntry
    {
        private final SelectionPath item;

        public CumulatedNode(SelectionPath path, SelectionPath item)
        {
            super(path);
            this.item = item;
        }

        public boolean isCumulated()
        {
            return !item.isTerminal();
        }

        @Override
        public String getSuffix()
        {
            if (isCumulated() && !CumulatedTreePanel.this.isAllCumulated())
            {
                return ", cumulated ";
            }
            else
            {
                return "";
            }
        }
    }

    @Override
    protected void decorateElement(Element element, PathEntry entry)
    {
        super.decorateElement(element, entry);

        CumulatedNode node = (CumulatedNode) entry;
        if (node.isCumulated() && !isAllCumulated())
        {
            element.setAttribute("cumulate", "true");
        }
    }
}
