/*
 * Adds the method behind a selected call tree node to the session's exceptional methods. Two gates
 * come first: the inherited instrumentation check, then a check that the session's class filter
 * does not exclude the method's class. The action starts disabled, and when run it hands the
 * method and the persistent frame to the main window.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.calltree2.CallTreeView;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class ExceptionalMethodAction extends TreeMethodAction {

    public static final Icon exceptionalIcon = FrontendUtil.loadImage("exceptional_16.png");

    public ExceptionalMethodAction(CallTreeView view) {
        super(view);
        putValue(Action.NAME, FrontendMessages.getMessage("add.exceptional.method.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("add.exceptional.method.description"));
        putValue(Action.SMALL_ICON, exceptionalIcon);
        setEnabled(false);
    }

    @Override
    protected void applyTo(FrameRef step) {
        getFrame().addExceptionalMethod(step, getPanel());
    }

    @Override
    protected boolean isAllowed(FrameRef step) {
        // The && short-circuits, so the class filter check and its warning run only after the
        // inherited check has passed.
        return super.isAllowed(step) && checkInstrumentable(step);
    }

    private boolean checkInstrumentable(FrameRef method) {
        ClassRecord classDesc = method.getClassDesc();
        // A method with no class record passes. Only a class that the filter excludes, resolved
        // against the host's class path, blocks the action.
        if (classDesc != null) {
            String className = classDesc.getClassName();
            if (getFrame().getSessionConf().getFilterConfig().isClassExcluded(className,
                    getHost().getFrontendServices().getClassPath())) {
                DialogUtil.showMessage(getHost(), FrontendMessages.getMessage("class.not.profiled.alert"),
                        FrontendMessages.getText("class.not.profiled.message", "The class of the selected method is not profiled.\n\nExceptional method recording only works for profiled classes."),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }
}
