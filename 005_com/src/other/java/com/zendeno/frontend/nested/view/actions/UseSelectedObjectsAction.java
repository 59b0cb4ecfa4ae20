/*
 * A toolbar action labeled from the localized "use.selected.objects.action" string that calls
 * performUse on its BaseViewPanel whenever it fires.
 */
package com.zendeno.frontend.nested.view.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UseSelectedObjectsAction extends ToolbarAction {

    private BaseViewPanel  view;

    public UseSelectedObjectsAction(BaseViewPanel view) {
        this.view = view;
        putValue(Action.NAME, HeapWalkerMessages.getString("use.selected.objects.action"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.performUse();
    }
}
