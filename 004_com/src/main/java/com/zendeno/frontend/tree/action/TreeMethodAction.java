/*
 * Base for actions that act on the method behind the last node of a tree path. performOnPath is
 * final: it takes the node's method, runs isAllowed, and only then calls the subclass's applyTo.
 * In instrumentation mode, the default gate requires the method to be listed by name and signature
 * in the profile's class info. It must also not be marked uninstrumentable; otherwise the user is
 * warned. In other modes every method passes.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.config.classes.ClassInfo;
import com.zendeno.core.config.profiling.ProfilingMode;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.common.tree.legend.LegendTreeNode;
import com.zendeno.frontend.common.tree.legend.actions.TreeAction;
import com.zendeno.frontend.calltree2.CallTreeView;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public abstract class TreeMethodAction extends TreeAction {
    private CallTreeView window;

    protected TreeMethodAction(CallTreeView window) {
        this.window = window;
    }

    protected abstract void applyTo(FrameRef method);

    @Override
    public final void performOnPath(TreePath path) {
        // The last path component must be a LegendTreeNode, or the cast fails.
        LegendTreeNode node = (LegendTreeNode) path.getLastPathComponent();
        FrameRef methodDesc = node.getMethodDesc();

        if (isAllowed(methodDesc)) {
            applyTo(methodDesc);
        }
    }

    protected boolean isAllowed(FrameRef method) {
        return checkInstrumentable(method);
    }

    private boolean checkInstrumentable(FrameRef method) {
        if (getFrame().getProfileSettings().getRecordMode() != ProfilingMode.INSTRUMENTATION) {
            // the instrumentable check is only required for instrumentation
            return true;
        }

        ClassRecord classDesc = method.getClassDesc();

        if (classDesc != null) {
            String className = classDesc.getClassName();
            ClassInfo classInfo = getFrame().getProfileSettings().findClassInfo(className);

            if (classInfo != null) {
                // The first method whose name and signature both match decides the result.
                // Overloads differ only by signature, so the name alone does not identify the
                // method.
                for (ClassInfo.MethodInfo methodInfo : classInfo.getMethods()) {
                    if (methodInfo.getName().equals(method.getMethodName())
                            && methodInfo.getSignature().equals(method.getMethodSignature())) {
                        if (methodInfo.isUninstrumentable()) {
                            DialogUtil.showMessage(window, FrontendMessages.getMessage("method.cannot.be.instrumented.alert"),
                                    FrontendMessages.getMessage("method.cannot.be.instrumented.message"), JOptionPane.WARNING_MESSAGE);
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }

        // Reached when the class record is null, no class info is found, or no method matches.
        // Each of these cases is reported as method not found.
        DialogUtil.showMessage(window, FrontendMessages.getMessage("method.not.found.alert"),
                FrontendMessages.getMessage("method.not.found.message"), JOptionPane.WARNING_MESSAGE);
        return false;
    }

    protected MainWindow getFrame() {
        // Casts the host's main window, so the view must belong to a MainWindow.
        return (MainWindow) window.getMainWindow();
    }

    protected BaseFrame getPanel() {
        return window.getPersistentFrame();
    }

    protected CallTreeView getHost() {
        return window;
    }
}
