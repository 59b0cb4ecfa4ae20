/*
 * Adds the selected call tree method to the exceptional methods through the frontend. It first
 * runs the inherited instrumentation check and then checks that the method's class is profiled in
 * the panel's profiled scope.
 */
package com.zendeno.frontend.calltree.actions;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action that adds the selected method to the exceptional methods.
 */
public class AddExceptionalMethodAction extends MethodTreeAction {
    public static final Icon icon = DialogUtil.loadIcon("exceptional_16.png");

    public AddExceptionalMethodAction(CallTreeContext panel) {
        super(panel);
        setActionName(FrontendMessages.getMessage("add.exceptional.method.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("add.exceptional.method.description"));
        putValue(Action.SMALL_ICON, icon);
        setEnabled(false);
    }

    /**
     * Adds the specified method to exceptional methods.
     *
     * @param descriptor the selected method
     */
    @Override
    protected void perform(MethodDescriptor2 descriptor) {
        getFrame().addExceptionalMethod(descriptor, getTreeView());
    }

    @Override
    protected boolean isAllowed(MethodDescriptor2 descriptor) {
        // The profiled check runs only when the base check passes, so the user sees at most one
        // warning dialog.
        return super.isAllowed(descriptor) && checkProfiled(descriptor);
    }

    private boolean checkProfiled(MethodDescriptor2 descriptor) {
        ClassInfo classInfo = descriptor.getClassInfo();
        // A method without class info passes. Otherwise exclusion is judged against the key of the
        // panel's current profiled scope, and an excluded class blocks the action with a message.
        if (classInfo != null && getFrame().getSessionConf().getProfiledClasses().isExcluded(classInfo, getPanel().getProfiledScope().getKey())) {
            DialogUtil.showMessage(
                    getPanel(),
                    CommonMessages.getString("class.not.profiled.alert"),
                    CommonMessages.getText("class.not.profiled.message", "The class of the selected method is not profiled.\n\nExceptional method recording only works for profiled classes."),
                    2
            );
            return false;
        }
        return true;
    }

}
