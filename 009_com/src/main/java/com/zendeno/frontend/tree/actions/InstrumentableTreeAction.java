/*
 * Base for call tree actions that work on one selected method. perform takes the last node of the
 * selection path, reads its method descriptor and calls the subclass's performOn only when
 * isAllowed passes. The default check applies only in instrumentation recording mode. It looks the
 * method up by name and signature in the data provider for its class kind, and shows a warning
 * when the method is missing or cannot be instrumented.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.source.classes.DataProvider;
import com.zendeno.core.source.settings.RecordingMode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.stacktrace.view.tree.StackTreeNode;
import com.zendeno.frontend.stacktrace.view.tree.actions.BaseAction;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeView;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/** A tree action that operates on instrumentable tree nodes */
public abstract class InstrumentableTreeAction extends BaseAction {
    private CallTreeView view;

    protected InstrumentableTreeAction(CallTreeView owner) {
        view = owner;
    }

    @Override
    public final void perform(TreePath selectionPath) {
        // The last path component must be a StackTreeNode, otherwise a ClassCastException is
        // thrown.
        StackTreeNode node = (StackTreeNode) selectionPath.getLastPathComponent();
        MethodDescriptor2 info = node.getCallInfo();
        if (isAllowed(info)) {
            performOn(info);
        }
    }
    
    protected abstract void performOn(MethodDescriptor2 selection);
    
    /**
     * Subclasses may add further checks on top of this one, as AddExceptionalMethodAction does.
     */
    protected boolean isAllowed(MethodDescriptor2 info) {
        return checkInstrumentable(info);
    }
    
    private boolean checkInstrumentable(MethodDescriptor2 info) {
        FrontendFrame frontend = getFrontend();
        // In any other recording mode the method is accepted without a lookup.
        if (frontend.getProfileSettings().getRecordingMode() != RecordingMode.INSTRUMENTATION) {
            return true;
        }
        ClassDescriptor2 classInfo = info.getClassDescriptor();
        if (classInfo != null) {
            DataProvider provider = frontend.getDataSource().getProvider(classInfo.getKind());
            if (provider != null) {
                // The first entry whose name and signature both match decides the result, and
                // later entries are not examined.
                for (DataProvider.MethodEntry e: provider.getMethods()) {
                    if (e.getName().equals(info.getMethodName()) && e.getSignature().equals(info.getMethodSignature())) {
                        if (e.isNotInstrumentable()) {
                            Resources.showMessage(view, CommonViewsMessages.getString("method.cannot.be.instrumented.alert"), CommonViewsMessages.getString("method.cannot.be.instrumented.message"), JOptionPane.WARNING_MESSAGE);
                            return false;
                        }
                        return true;
                    }
                }
            }
        }
        // Reached when the class descriptor or the provider is null, or when no entry matches, so
        // all three cases show the same not-found warning.
        Resources.showMessage(view, CommonViewsMessages.getString("method.not.found.alert"), CommonViewsMessages.getString("method.not.found.message"), JOptionPane.WARNING_MESSAGE);
        return false;
    }

    protected FrontendFrame getFrontend() {
        // Assumes the view's owner is a FrontendFrame; any other owner throws ClassCastException.
        return (FrontendFrame) view.getOwner();
    }

    protected AppFrame getFrame() {
        return view.getFrame();
    }

    protected CallTreeView getView() {
        return view;
    }
}
