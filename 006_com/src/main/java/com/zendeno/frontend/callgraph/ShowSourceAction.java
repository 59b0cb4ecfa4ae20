/*
 * Toolbar action, disabled at construction, that opens the selected call's declaring type with
 * openEntryReplacing and then resets the view's selection; it differs from ShowBytecodeAction only
 * in that call, its icon and its name.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ShowSourceAction extends ToolbarAction {
    final CallGraphView owner;

    public ShowSourceAction(CallGraphView owner) {
        super();
        this.owner = owner;
        putValue(Action.NAME, "Show Source");
        putValue(Action.SMALL_ICON, CallGraphView.sourceIcon);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MethodInfo2 call = owner.getSelectedCall();
        // Returns early with no selected call, leaving the selection untouched.
        if (call == null) return;
        FrontendFrame fw = (FrontendFrame) owner.getController().getSession();
        FrontendApplication.getInstance().openEntryReplacing(fw, call.getDeclaringType(), call, fw.getSession2());
        owner.resetSelection(true);
    }
}
