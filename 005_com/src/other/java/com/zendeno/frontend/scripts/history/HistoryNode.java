/*
 * Tree node wrapping one HistoryEntry. Nodes sort newest first and are labelled with a rough age
 * measured against the current time.
 */
package com.zendeno.frontend.scripts.history;

import com.welneria.framework.gui.tree2.TreeNodeBase;
import com.welneria.framework.gui.tree2.ValueNode;

public class HistoryNode extends ValueNode {
    public static final long MINUTE_MILLIS = 60*1000;
    public static final long HOUR_MILLIS = 60*MINUTE_MILLIS;
    public static final long DAY_MILLIS = 24*HOUR_MILLIS;
    /**
     * Months are fixed at 30 days and years at 365, so the labels are approximate.
     */
    public static final long MONTH_MILLIS = 30*DAY_MILLIS;
    public static final long YEAR_MILLIS = 365*DAY_MILLIS;

    private HistoryEntry entry;

    public HistoryNode(HistoryEntry entry) {
        this.entry = entry;
    }

    public HistoryEntry getEntry() {
        return entry;
    }

    public int compareWith(TreeNodeBase node) {
        if (node instanceof HistoryNode) {
            HistoryNode that = (HistoryNode) node;
            // The arguments are swapped so that a later time sorts before an earlier one.
            return Long.compare(that.getEntry().getTime(), entry.getTime());
        }

        return super.compareWith(node);
    }

    @Override
    public String toString() {
        // For example, an entry 90 minutes old gives 5,400,000 ms, which is not below HOUR_MILLIS
        // but is below DAY_MILLIS, so the label is "1 hours ago". A time in the future gives a
        // negative diff and "Moments ago".
        final long diff = System.currentTimeMillis() - entry.getTime();
        if (diff < MINUTE_MILLIS) {
            return "Moments ago";
        }

        if (diff < HOUR_MILLIS) {
            return (diff / MINUTE_MILLIS) + " minutes ago";
        }

        if (diff < DAY_MILLIS) {
            return (diff / HOUR_MILLIS) + " hours ago";
        }

        if (diff < MONTH_MILLIS) {
            return (diff / DAY_MILLIS) + " days ago";
        }

        if (diff < YEAR_MILLIS) {
            return (diff / MONTH_MILLIS) + " months ago";
        }

        return (diff / YEAR_MILLIS) + " years ago";
    }

    public Object getValue() {
        return getEntry();
    }

    /**
     * The cast throws ClassCastException for anything that is not a TreeNodeBase.
     */
    public int compareTo(Object o) {
        return compareWith((TreeNodeBase)o);
    }
}
