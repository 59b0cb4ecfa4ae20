/*
 * Adds the selected method as an exceptional method through the frontend frame, but only after the
 * inherited instrumentation check and the profiled-class check have both passed. The frontend call
 * receives the selection and the view's frame.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeView;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class AddExceptionalMethodAction extends InstrumentableTreeAction {
    public final static Icon ICON = Resources.loadIcon("exceptional_16.png");

    public AddExceptionalMethodAction(CallTreeView owner) {
        super(owner);
        setActionName(FrontendMessages.getMessage("add.exceptional.method.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("add.exceptional.method.description"));
        putValue(Action.SMALL_ICON, ICON);
        setEnabled(false);
    }
    
    @Override
    protected void performOn(MethodDescriptor2 selection) {
        getFrontend().addExceptionalMethod(selection, getFrame());
    }

    @Override
    protected boolean isAllowed(MethodDescriptor2 info) {
        // The inherited check runs first. If it fails, its warning is the only one shown and
        // checkProfiled is skipped.
        return super.isAllowed(info) && checkProfiled(info);
    }

    private boolean checkProfiled(MethodDescriptor2 info) {
        // A method without a class descriptor passes this check.
        ClassDescriptor2 classInfo = info.getClassDescriptor();
        // The loader id from the view's session info is passed along with the class descriptor to
        // the session's profiled-classes test.
        if (classInfo != null && getFrontend().getSessionConf().getProfiledClasses().isProfiled(classInfo, getView().getSessionInfo().getLoaderId())) {
            Resources.showMessage(getView(),
                                  CommonViewsMessages.getString("class.not.profiled.alert"),
                                  CommonViewsMessages.getText("class.not.profiled.message", "The class of the selected method is not profiled.\n\nExceptional method recording only works for profiled classes."),
                                  JOptionPane.WARNING_MESSAGE);
            return false;
        }
        
        return true;
    }
}
