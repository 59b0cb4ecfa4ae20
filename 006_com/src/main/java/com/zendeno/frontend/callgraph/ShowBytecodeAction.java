/*
 * Toolbar action, disabled at construction, that opens the selected call's declaring type through
 * openEntry and then resets the view's selection.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ShowBytecodeAction extends ToolbarAction {
    final CallGraphView owner;

    public ShowBytecodeAction(CallGraphView owner) {
        super();
        this.owner = owner;
        putValue(Action.NAME, "Show Bytecode");
        putValue(Action.SMALL_ICON, CallGraphView.bytecodeIcon);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MethodInfo2 call = owner.getSelectedCall();
        // With no selected call the action does nothing, not even the selection reset.
        if (call == null) return;
        FrontendFrame fw = (FrontendFrame) owner.getController().getSession();
        FrontendApplication.getInstance().openEntry(fw, call.getDeclaringType(), call, fw.getSession2());
        owner.resetSelection(true);
    }
}
