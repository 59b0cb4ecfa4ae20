package com.zendeno.frontend.j.c.e.f.g.objects;

import com.zendeno.frontend.views.heapwalker.history.ViewState;

import javax.swing.tree.DefaultTreeModel;

/**
 * Saved state of an object tree view, including its tree model.
 */
public class TreeModelState extends ViewState {

    /**
     * Holds the live tree model, not a copy, so later changes to those nodes show up when the
     * state is restored.
     */
    private DefaultTreeModel model;

    public DefaultTreeModel getModel() {
        return model;
    }

    public void setModel(DefaultTreeModel model) {
        this.model = model;
    }
}
