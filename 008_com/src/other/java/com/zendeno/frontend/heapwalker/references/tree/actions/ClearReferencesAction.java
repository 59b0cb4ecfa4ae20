/*
 * A toolbar action for the incoming references view that expands the selected node. Its display
 * properties are set by PathToGcRootAction.configure rather than here.
 */
package com.zendeno.frontend.heapwalker.references.tree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heapwalker.references.actions.PathToGcRootAction;
import com.zendeno.frontend.references.nodes.IncomingReferencesView;

import java.awt.event.ActionEvent;

public class ClearReferencesAction extends ToolbarAction {

    private IncomingReferencesView view;

    public ClearReferencesAction(IncomingReferencesView view) {
        this.view = view;
        PathToGcRootAction.configure(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.expandSelectedNode();
    }
}
