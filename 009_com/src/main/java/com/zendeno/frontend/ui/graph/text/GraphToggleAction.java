/*
 * Base for graph actions that start disabled and, when fired, hand themselves to the graph view's
 * performAction, which decides the effect. By default they need no selection and expect an
 * editable graph.
 */
package com.zendeno.frontend.ui.graph.text;

import java.awt.event.ActionEvent;

public abstract class GraphToggleAction extends GraphAction {
    public GraphToggleAction(GraphView graph) {
        super(graph);
        this.setEnabled(false);
    }

    public GraphToggleAction() {
        this.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.graph.performAction(this);
    }

    public boolean isSelectionRequired() {
        return false;
    }

    public boolean isGraphEditable() {
        return true;
    }
}
