/*
 * Base for simple actions that hold a TrackView and a Hit set through setSelection for subclasses
 * to read. Unlike ColorizationAction it defines no actionPerformed, so each subclass must deal
 * with a null selection itself.
 */
package com.welneria.framework.gui.flame.action;

import com.welneria.framework.gui.SimpleAction;
import com.welneria.framework.gui.flame.TrackItem;
import com.welneria.framework.gui.flame.TrackView;
import com.welneria.framework.gui.flame.TrackView.Hit;

public abstract class SelectionAction<F extends TrackItem> extends SimpleAction {
    private TrackView<F> graph;
    private Hit<F> selection;

    public SelectionAction(TrackView<F> graph) {
        this.graph = graph;
    }

    public void setSelection(Hit<F> selection) {
        this.selection = selection;
    }

    protected Hit<F> getSelection() {
        return selection;
    }

    protected TrackView<F> getGraph() {
        return graph;
    }
}
