/*
 * Adds the method of the selected call tree node to a method invocation trigger in the session's
 * trigger list. perform first collects the existing method invocation triggers. If there are none,
 * it builds a new trigger straight away; otherwise a selection dialog lets the user choose a new
 * trigger or an existing one. createTrigger adds the method's signature to the chosen trigger and
 * opens the trigger wizard. The result is kept only if the wizard is not discarded, and then the
 * main windows are refreshed. The dialog and the wizard are built on first use and reused
 * afterwards.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers2.MethodInvocationTrigger;
import com.zendeno.frontend.triggers2.MethodSignature;
import com.zendeno.frontend.triggers.ui.TriggerWizard;
import com.zendeno.frontend.detail.tree.AbstractTreeView;
import com.zendeno.frontend.detail.tree.CallTreeNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class AddTriggerAction extends TreeNodeAction {

    private static final Icon triggerIcon = FrontendUtil.loadImage("trigger_16.png");

    /**
     * Supplies the app services, the session triggers, the dialog settings and the parent for
     * warning messages.
     */
    private AbstractTreeView frame;
    private TriggerSelectionDialog triggerDialog;
    private TriggerWizard triggerEditor;

    public AddTriggerAction(AbstractTreeView frame) {
        this.frame = frame;
        putValue(NAME, "Add method trigger");
        putValue(SHORT_DESCRIPTION, "Add a method invocation trigger to the selected method");
        putValue(SMALL_ICON, triggerIcon);
        setEnabled(false);
    }

    public void perform(TreePath selPath) {
        // The selection must be a CallTreeNode, or this cast fails.
        CallTreeNode node = (CallTreeNode) selPath.getLastPathComponent();
        MethodRef method = node.getContext();
        List<Trigger> triggers = getTriggers();
        // Only MethodInvocationTrigger instances are offered in the dialog; other kinds of trigger
        // in the session list are left out.
        List<MethodInvocationTrigger> methodTriggers = new ArrayList<MethodInvocationTrigger>();
        for (Trigger trigger : triggers) {
            if (trigger instanceof MethodInvocationTrigger) {
                methodTriggers.add((MethodInvocationTrigger) trigger);
            }
        }
        if (methodTriggers.isEmpty()) {
            addTrigger(method);
        } else {
            if (triggerDialog == null) {
                triggerDialog = new TriggerSelectionDialog(frame.getAppServices());
            }
            triggerDialog.setTriggers(methodTriggers);
            triggerDialog.setVisible(true);
            // Cancelling leaves every trigger as it was.
            if (triggerDialog.isCancelled()) {
                return;
            }
            if (triggerDialog.getMode() == TriggerMode.NEW) {
                addTrigger(method);
            } else if (createTrigger(triggerDialog.getSelectedTrigger(), method) != null) {
                AppServices.getInstance().refreshMainWindows();
            }
        }
    }

    private List<Trigger> getTriggers() {
        return frame.getAppServices().getSession().getTriggers().getTriggerList();
    }

    private void addTrigger(MethodRef method) {
        MethodInvocationTrigger trigger = new MethodInvocationTrigger();
        Trigger createdTrigger = createTrigger(trigger, method);
        if (createdTrigger != null) {
            // A new trigger is appended to the session list only after the wizard accepts it; a
            // duplicate or a discard leaves the list unchanged.
            getTriggers().add(createdTrigger);
            AppServices.getInstance().refreshMainWindows();
        }
    }

    private Trigger createTrigger(MethodInvocationTrigger trigger, MethodRef method) {
        String oldName = trigger.getName();
        MethodSignature signature = new MethodSignature();
        signature.setClassName(method.getDeclaringClassInfo().getName());
        signature.setMethodName(method.getMethodName());
        signature.setSignature(method.getMethodSignature());
        // For example, if the trigger already holds an equal signature for this class, method name
        // and signature, a warning is shown and null is returned without opening the wizard.
        if (isAlreadyIntercepted(trigger, signature)) {
            FrontendUtil.showMessage(frame, "The selected method is already intercepted by the selected trigger.",
                JOptionPane.WARNING_MESSAGE);
            return null;
        } else {
            // The signature is added before the wizard opens, so the trigger handed to the wizard
            // already lists the method.
            trigger.getMethods().add(signature);
        }
        if (triggerEditor == null) {
            triggerEditor = new TriggerWizard(frame.getAppServices());
        }
        triggerEditor.setTrigger(trigger);
        triggerEditor.setDialogSettings(frame.getDialogSettings());
        triggerEditor.showInFrame(frame.getAppServices().getDialogSettings());
        if (triggerEditor.isDiscarded()) {
            // the editor may have changed the name, so restore it
            trigger.setName(oldName);
            return null;
        } else {
            // The cached description is cleared because the trigger's method list, and perhaps its
            // settings, have changed.
            trigger.clearCachedDescription();
            return triggerEditor.getTrigger();
        }
    }

    private boolean isAlreadyIntercepted(MethodInvocationTrigger trigger, MethodSignature signature) {
        // Linear scan that relies on MethodSignature.equals to match the class, method name and
        // signature.
        for (MethodSignature curSig : trigger.getMethods()) {
            if (curSig.equals(signature)) {
                return true;
            }
        }
        return false;
    }

}
