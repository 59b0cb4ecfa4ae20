package com.zendeno.frontend.view.common.graph;

import app.layout3.NodeRealizer;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Drawing of a call-graph node. Besides the box of its realizer it keeps whether the callers
 * and the callees of the node have been expanded into the graph; the call graph view sets and
 * resets these flags when it adds or removes the neighbouring nodes.
 */
public class NodeView extends NodeRealizer {
    private boolean callersExpanded;
    private boolean calleesExpanded;

    public NodeView() {
    }

    /**
     * Creates a copy of <code>other</code>; the expansion flags are copied when other is a
     * NodeView.
     */
    public NodeView(NodeRealizer other) {
        super(other);
        if (other instanceof NodeView) {
            callersExpanded = ((NodeView) other).callersExpanded;
            calleesExpanded = ((NodeView) other).calleesExpanded;
        }
    }

    @Override
    public NodeRealizer createCopy(NodeRealizer other) {
        return new NodeView(other);
    }

    @Override
    protected void drawContent(Graphics2D gfx) {
        // The node box: fill color, then the border, as the realizer's own background.
        Color fill = getFillColor();
        if (fill != null) {
            gfx.setColor(fill);
            gfx.fillRect((int) getX(), (int) getY(), (int) getWidth(), (int) getHeight());
        }
        Color border = getBorderColor();
        if (border != null) {
            gfx.setColor(border);
            gfx.drawRect((int) getX(), (int) getY(), (int) getWidth(), (int) getHeight());
        }
    }

    public boolean isCallersExpanded() {
        return callersExpanded;
    }

    public void setCallersExpanded(boolean callersExpanded) {
        this.callersExpanded = callersExpanded;
    }

    public boolean isCalleesExpanded() {
        return calleesExpanded;
    }

    public void setCalleesExpanded(boolean calleesExpanded) {
        this.calleesExpanded = calleesExpanded;
    }
}
