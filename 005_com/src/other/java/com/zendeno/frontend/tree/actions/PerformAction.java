/*
 * Toolbar action whose name, icon and other values are set by PathsToGcRootAction.configure; when
 * performed it asks the owning reference view to open its selection.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.graphactions.PathsToGcRootAction;
import com.zendeno.frontend.graph.tree.AbstractReferenceView;

import java.awt.event.ActionEvent;

public class PerformAction extends ToolbarAction {
    private AbstractReferenceView owner;

    public PerformAction(AbstractReferenceView owner) {
        this.owner = owner;
        PathsToGcRootAction.configure(this);
    }

    @Override public void actionPerformed(ActionEvent e) {
        owner.openSelected();
    }

}
