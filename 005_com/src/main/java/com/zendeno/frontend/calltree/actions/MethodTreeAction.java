/*
 * Base for call tree actions that work on a single method. performOnPath takes the method info of
 * the last node in the path, runs isAllowed, and passes the method to the subclass's perform only
 * when the check succeeds. The default isAllowed rejects methods that instrumentation recording
 * cannot handle and tells the user why. Subclasses reach the frontend, the parent frame and the
 * panel through the protected getters.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.calltree.classes.ClassMethodInfo;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.legend.BaseTreeNode;
import com.zendeno.frontend.tree.action.AbstractTreeAction;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;

import javax.swing.tree.TreePath;

/**
 * Superclass of actions within a call tree.
 */
public abstract class MethodTreeAction extends AbstractTreeAction {
    private CallTreeContext owner;

    protected MethodTreeAction(CallTreeContext owner) {
        this.owner = owner;
    }

    /**
     * Perform the action on <var>descriptor</var>
     *
     * @param descriptor the selected method
     */
    protected abstract void perform(MethodDescriptor2 descriptor);

    @Override
    public final void performOnPath(TreePath path) {
        MethodDescriptor2 descriptor = ((BaseTreeNode)path.getLastPathComponent()).getMethodInfo();
        if (isAllowed(descriptor)) {
            perform(descriptor);
        }
    }

    /**
     * Indicates whether the selected method is allowed for the specific {@link MethodTreeAction} instance.
     * The default implementation checks that the method can be instrumented if the recording type is instrumentation.
     *
     * @param descriptor  the selected method
     *
     * @return whether the method is allowed
     */
    protected boolean isAllowed(MethodDescriptor2 descriptor) {
        return checkInstrumentable(descriptor);
    }

    private boolean checkInstrumentable(MethodDescriptor2 descriptor) {
        // Outside instrumentation recording, every method passes without a lookup.
        if (getFrame().getRecordingConfig().getRecordingType() != MethodCallRecordingType.INSTRUMENTATION) {
            return true;
        }
        ClassInfo classInfo = descriptor.getClassInfo();
        if (classInfo != null) {
            // The class is looked up by name, and its entries are scanned for one with the same
            // method name and signature; overloads with other signatures are skipped.
            ClassMethodInfo methodInfo = getFrame().getModelSource().findClassInfo(classInfo.getClassName());
            if (methodInfo != null) {
                for (ClassMethodInfo.MethodEntry method : methodInfo.getEntries()) {
                    if (method.getName().equals(descriptor.getMethodName()) && method.getSignature().equals(descriptor.getMethodSignature())) {
                        if (method.isNotInstrumentable()) {
                            DialogUtil.showMessage(owner, CommonMessages.getString("method.cannot.be.instrumented.alert"), CommonMessages.getString("method.cannot.be.instrumented.message"), 2);
                            return false;
                        }
                        return true;
                    }
                }
            }
        }
        // Reached when the class info is null, when the model source does not know the class, or
        // when no entry matches, so the user is told the method was not found.
        DialogUtil.showMessage(owner, CommonMessages.getString("method.not.found.alert"), CommonMessages.getString("method.not.found.message"), 2);
        return false;
    }

    protected FrontendContext getFrame() {
        return (FrontendContext)owner.getFrontend();
    }

    protected BaseFrame getTreeView() {
        return owner.getParentFrame();
    }

    protected CallTreeContext getPanel() {
        return owner;
    }
}
