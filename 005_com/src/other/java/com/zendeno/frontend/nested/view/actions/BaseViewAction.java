/*
 * A toolbar action bound to a BaseViewPanel whose actionPerformed does nothing, exposing the view
 * to subclasses and the heap walker's description context through newToggleButton.
 */
package com.zendeno.frontend.nested.view.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;

import java.awt.event.ActionEvent;

public class BaseViewAction extends ToolbarAction {

    private BaseViewPanel  view;

    public BaseViewAction(BaseViewPanel view) {
        this.view = view;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    protected BaseViewPanel getView() {
        return view;
    }

    protected DescriptionContext newToggleButton() {
        return view.getHeapWalker().getDescription();
    }
}
