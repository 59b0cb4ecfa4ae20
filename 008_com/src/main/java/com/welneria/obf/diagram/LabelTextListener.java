/*
 * Property change listener used when a label's text is edited. For a node label or an edge label
 * it briefly restores the old text, fires a change event for the owning node or edge, then sets
 * the new text.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.base.Edge;
import com.welneria.obf.diagram.base.EdgeList;
import com.welneria.obf.diagram.base.Node2;
import com.welneria.obf.diagram.base.NodeList2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class LabelTextListener implements PropertyChangeListener {

    private final TextComponent label;
    private final GraphView graph;
    private final EditLabelAction action;

    LabelTextListener(EditLabelAction action, TextComponent label, GraphView graph) {
        this.action = action;
        this.label = label;
        this.graph = graph;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Order matters: the change is fired while the label still shows its old text, and the new
        // text is applied only after.
        if (label instanceof Label) {
            Node2 node = ((Label) label).getOwnerLayer();
            label.setText((String) evt.getOldValue());
            graph.fireNodesChanged(
                            new NodeList2(node).toCursor());
            label.setText((String) evt.getNewValue());
            if (!NodeRealizer.ACTIVE) return;
        }

        // Edge labels get the same old, fire, new sequence with an edge change event; a text
        // component of any other type is left untouched.
        if (label instanceof EdgeLabel) {
            Edge edge = ((EdgeLabel) label).getOwnerEdge();
            label.setText((String) evt.getOldValue());
            graph.fireEdgesChanged(
                            new EdgeList(edge).toCursor());
            label.setText((String) evt.getNewValue());
        }
    }
}
