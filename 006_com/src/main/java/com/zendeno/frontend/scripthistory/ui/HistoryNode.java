/*
 * Tree leaf for one HistoryEntry. It is shown as an age such as "3 hours ago" and orders newer
 * entries before older ones among its siblings. HistoryTree.load inserts these nodes with
 * insertSorted, and HistoryDialog reads the entry back through getValue.
 */
package com.zendeno.frontend.scripthistory.ui;

import com.welneria.framework.gui.tree2.ItemNode;
import com.welneria.framework.gui.tree2.TreeNodeBase;

public class HistoryNode extends ItemNode
{
    public static final long MINUTE = 60 * 1000;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    /**
     * Months and years use fixed lengths of 30 and 365 days.
     */
    public static final long MONTH = 30 * DAY;
    public static final long YEAR = 365 * DAY;

    private HistoryEntry entry;

    public HistoryNode(HistoryEntry entry)
    {
        // The node's base value is null, and getValue returns the entry instead.
        super(null);
        this.entry = entry;
    }

    public HistoryEntry getEntry()
    {
        return entry;
    }

    public String getText()
    {
        return "";
    }

    public int compareWith(TreeNodeBase sn2) {
        if (sn2 instanceof HistoryNode) {
            // A positive delta means the other entry is newer, so this one sorts after it. With
            // times of 200 for this node and 100 for the other, the delta is -100 and the result
            // is -1, which puts the newer node first.
            long delta = ((HistoryNode)sn2).getEntry().getTime() - entry.getTime();
            if (delta < 0) {
                return -1;
            } else if (delta > 0) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return super.compareWith(sn2);
        }
    }

    public String toString()
    {
        // Each count comes from long division, truncated before Math.round sees it. So 150000 ms
        // reads "2 minutes ago", and 89 minutes reads "1 hours ago".
        long diff = System.currentTimeMillis() - entry.getTime();
        if (diff < MINUTE) {
            return "Moments ago";
        } else if (diff < HOUR) {
            return Math.round(diff / MINUTE) + " minutes ago";
        } else if (diff < DAY) {
            return Math.round(diff / HOUR) + " hours ago";
        } else if (diff < MONTH) {
            return Math.round(diff / DAY) + " days ago";
        } else if (diff < YEAR) {
            return Math.round(diff / MONTH) + " months ago";
        } else {
            return Math.round(diff / YEAR) + " years ago";
        }
    }

    public Object getValue()
    {
        return getEntry();
    }

    public int compareTo(Object o) {
        return compareWith((TreeNodeBase) o);
    }
}
