/*
 * Wraps one ScriptHistoryEntry as a tree node. The node's value is the entry itself, and the sort
 * order puts newer entries first. Its text is the entry's age relative to the current clock, in
 * coarse units.
 */
package com.zendeno.frontend.scripts.history;

import com.welneria.framework.gui.tree.SortableNode;
import com.welneria.framework.gui.tree.ValueNode;

public class HistoryNode extends ValueNode {
    public static final long MILLIS_PER_MINUTE = 60 * 1000;
    public static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
    public static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;
    /**
     * A month is a fixed 30 days and a year 365 days; these constants are used only for the age
     * text.
     */
    public static final long MILLIS_PER_MONTH = MILLIS_PER_DAY * 30;
    public static final long MILLIS_PER_YEAR = MILLIS_PER_DAY * 365;

    private ScriptHistoryEntry entry;

    public HistoryNode(ScriptHistoryEntry entry) {
        this.entry = entry;
    }

    public ScriptHistoryEntry getEntry() {
        return entry;
    }

    public String getLabel() {
        return "";
    }

    @Override
    public int compareNodes(SortableNode rn) {
        if (rn instanceof HistoryNode) {
            long t2 = ((HistoryNode) rn).getEntry().getTime();
            // The arguments are reversed so that a larger time sorts first. For example, this node
            // at 2000 against another at 1000 gives Long.compare(1000, 2000) = -1, so the newer
            // node comes first.
            return Long.compare(t2, entry.getTime());
        } else
            return super.compareNodes(rn);
    }

    public String toString() {
        // Integer division floors each count before Math.round sees it. For example, 119 minutes
        // falls in the hour band and gives 1 "hours ago". A negative diff from a future time gives
        // "Moments ago".
        long diff = System.currentTimeMillis() - entry.getTime();
        if (diff < MILLIS_PER_MINUTE)
            return "Moments ago";
        if (diff < MILLIS_PER_HOUR)
            return Math.round(diff / MILLIS_PER_MINUTE) + " minutes ago";
        if (diff < MILLIS_PER_DAY)
            return Math.round(diff / MILLIS_PER_HOUR) + " hours ago";
        if (diff < MILLIS_PER_MONTH)
            return Math.round(diff / MILLIS_PER_DAY) + " days ago";
        if (diff < MILLIS_PER_YEAR)
            return Math.round(diff / MILLIS_PER_MONTH) + " months ago";
        return Math.round(diff / MILLIS_PER_YEAR) + " years ago";
    }

    @Override
    public Object getValue() {
        return getEntry();
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not a SortableNode.
        return compareNodes((SortableNode) o);
    }
}
