/*
 * A toolbar action with a fixed name, tooltip and icon. It asks the incoming references view to
 * load the siblings of the selected levels.
 */
package com.zendeno.frontend.heapwalker.references.tree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.references.nodes.IncomingReferencesView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowIncomingReferencesAction extends ToolbarAction {

    /**
     * Loaded once when the class is initialized and shared by every instance.
     */
    private static final Icon INCOMING_ICON = GuiHelper.loadIcon("incoming_single_path_16.png");
    private IncomingReferencesView view;

    public ShowIncomingReferencesAction(IncomingReferencesView incomingReferencesView) {
        this.view = incomingReferencesView;
        putValue(NAME, "Show All Incoming References");
        putValue(SHORT_DESCRIPTION, "Show all incoming references on the selected levels");
        putValue(SMALL_ICON, INCOMING_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        view.loadSelectedSiblings();
    }
}
