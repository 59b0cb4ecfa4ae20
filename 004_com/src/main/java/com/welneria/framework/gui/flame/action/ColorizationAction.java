/*
 * Base for toolbar actions that act on a hit in a TrackView. The caller stores the current hit
 * with setSelection, and actionPerformed passes it to the subclass's performOn, doing nothing
 * while no hit is stored. Because actionPerformed is final, every subclass keeps that null check.
 */
package com.welneria.framework.gui.flame.action;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.flame.TrackItem;
import com.welneria.framework.gui.flame.TrackView;
import com.welneria.framework.gui.flame.TrackView.Hit;

import java.awt.event.ActionEvent;

public abstract class ColorizationAction<F extends TrackItem> extends ToolbarAction {
    private TrackView<F> graph;
    /**
     * Stays set until setSelection is called again, so a later trigger acts on the last hit given.
     */
    private Hit<F> selection;

    public ColorizationAction(TrackView<F> graph) {
        this.graph = graph;
    }

    protected abstract void performOn(Hit<F> selection);

    public void setSelection(Hit<F> selection) {
        this.selection = selection;
    }

    protected Hit<F> getSelection() {
        return selection;
    }

    protected TrackView<F> getGraph() {
        return graph;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        Hit<F> selection = getSelection();
        if (selection != null) {
            performOn(selection);
        }
    }
}
