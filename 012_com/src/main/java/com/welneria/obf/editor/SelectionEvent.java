/*
 * Selection notice whose source is the Diagram and which carries the affected item; the three
 * predicates test the item's class (Node, Edge, Handle) and getCanvas casts the source back.
 */
package com.welneria.obf.editor;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.Node;

import java.util.EventObject;

public class SelectionEvent extends EventObject {
    private Object item;

    public SelectionEvent(Diagram canvas, Object item) {
        super(canvas);
        this.item = item;
    }

    public boolean isPointItem() {
        return item instanceof Node;
    }

    public boolean isHandleItem() {
        return item instanceof Edge;
    }

    public boolean isSegmentItem() {
        return item instanceof Handle;
    }

    public Object getItem() {
        return item;
    }

    public Diagram getCanvas() {
        return (Diagram)getSource();
    }
}
