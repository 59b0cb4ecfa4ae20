/*
 * Tree node for a payload that sorts with the largest time first and whose display text is built
 * once from subclass pieces: time, then count, then description. It also reports its time and
 * count as settings so tree exporters can write them as attributes.
 */
package com.zendeno.frontend.tree;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class PayloadNode extends DefaultMutableTreeNode implements SettingsProvider, Comparable {

    /**
     * Cached display text; null until toString first runs, after which later changes to time,
     * count or description are not reflected.
     */
    protected String label;

    protected PayloadNode() {
    }

    public abstract long getTime();

    public abstract int getCount();

    public abstract String getDescription();

    protected abstract void appendTime(StringBuilder stringbuilder);

    protected abstract void appendCount(StringBuilder stringbuilder);

    @Override
    public String toString() {
        if (label == null) {
            buildLabel();
        }
        return label;
    }

    private void buildLabel() {
        StringBuilder builder = new StringBuilder();
        appendTime(builder);
        appendCount(builder);
        builder.append(getDescription());
        label = builder.toString();
    }

    /**
     * Descending by time: with this at 5 and other at 8 the difference is 3, positive, so this
     * sorts after other. Returning only the sign avoids casting a long difference to int.
     */
    public int compareByTime(PayloadNode other) {
        long diff = other.getTime() - getTime();
        if (diff == 0L)
            return 0;
        return diff > 0L ? 1 : -1;
    }

    @Override
    public void loadSettings(Map map) {
        map.put("time", String.valueOf(getTime()));
        map.put("count", String.valueOf(getCount()));
    }

    @Override
    public String getSettingsKey() {
        return "payload";
    }

    @Override
    public boolean isSettingsEnabled() {
        // False keeps the tree exporter from writing a leaf attribute for this node.
        return false;
    }

    @Override
    public int compareTo(Object other) {
        return compareByTime((PayloadNode) other);
    }
}
