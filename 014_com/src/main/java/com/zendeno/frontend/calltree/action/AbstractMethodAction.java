/*
 * Base for call-tree actions that work on a single method. actOnPath takes the MethodInfo2 of the
 * selected MethodTreeNode, checks it with isAllowed and only then hands it to the subclass's
 * perform. By default a method is allowed when sampling is used. It is also allowed when the
 * controller's method set for its class lists a method with the same name and signature that is
 * neither abstract nor native. Otherwise a warning is shown and nothing happens.
 */
package com.zendeno.frontend.calltree.action;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.snapshot.MethodSet;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree.MethodTreeNode;
import com.zendeno.frontend.tree.action.TreeAction;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public abstract class AbstractMethodAction extends TreeAction {

    private AbstractCallTreeView panel;

    protected AbstractMethodAction(AbstractCallTreeView panel) {
        this.panel = panel;
    }

    protected abstract void perform(MethodInfo2 mi);

    @Override
    public final void actOnPath(TreePath path) {
        MethodInfo2 mi =
                ((MethodTreeNode) path.getLastPathComponent()).getMethodInfo();
        if (isAllowed(mi)) {
            perform(mi);
        }
    }

    /**
     * Hook for subclasses; AddExceptionalMethodAction combines it with an extra check.
     */
    protected boolean isAllowed(MethodInfo2 mi) {
        return checkInstrumentable(mi);
    }

    private boolean checkInstrumentable(MethodInfo2 mi) {
        SessionFrame owner = getSession();
        // Sampling needs no instrumentation, so every method passes.
        if (owner.getController().getRecordingType() == MethodRecordingType.SAMPLING) {
            return true;
        }
        // A null method set, or one with no method matching both name and signature, falls through
        // to the not-found warning below.
        MethodSet methodSet = owner.getController().getMethodSet(mi.getClassInfo().getClassName());
        if (methodSet != null) {
            for (MethodSet.MethodDescriptor ms: methodSet.getMethods()) {
                if (ms.getName().equals(mi.getMethodName()) &&
                        ms.getSignature().equals(mi.getMethodSignature())) {
                    if (ms.isAbstractOrNative()) {
                        IconLoader.showMessage(
                            panel, "Method cannot be instrumented",
                            "The selected method is abstract or native and" +
                                " cannot be instrumented by ZendeNo.",
                            JOptionPane.WARNING_MESSAGE
                        );
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
        IconLoader.showMessage(
            panel, "Method not found", "The selected method was not found in" +
                " the displayed class. It cannot be instrumented by ZendeNo.",
                JOptionPane.WARNING_MESSAGE
        );
        return false;
    }

    /**
     * The view's owner is expected to be a SessionFrame; the cast fails otherwise.
     */
    protected SessionFrame getSession() {
        return (SessionFrame) panel.getOwnerView();
    }

    protected CascadingFrame getFrame() {
        return panel.getCascadingFrame();
    }

    protected AbstractCallTreeView getParentPanel() {
        return panel;
    }

}
