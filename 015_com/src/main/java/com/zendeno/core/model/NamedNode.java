/*
 * Abstract series base that adds a mutable name and visible, expanded and highlighted flags.
 * Collapsing through setExpanded also clears the highlight, and each bucket spans two samples.
 */
package com.zendeno.core.model;

public abstract class NamedNode extends SeriesBase {

    private String name;
    private boolean visible;
    private boolean expanded;
    private boolean highlighted;

    public NamedNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Collapsing drops the highlight, while expanding leaves it as it was, so a re-expanded
        // node starts unhighlighted.
        if (!expanded) {
            highlighted = false;
        }
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Two samples per bucket, half the four that MetricSeries uses.
     */
    @Override
    protected int getBucketSize() {
        return 2;
    }
}
