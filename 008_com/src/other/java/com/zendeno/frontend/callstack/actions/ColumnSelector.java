/*
 * A tree action that gets the method of the selected call tree node intercepted by a method
 * invocation trigger. performOn collects the session's method invocation triggers. With none, it
 * goes straight to a new trigger; otherwise it shows a reused AddToTriggerDialog and follows the
 * user's choice. interceptMethod adds the method signature to the trigger and hands it to a reused
 * TriggerWizard, and whenever a trigger comes back, the scripts are recompiled and the profiling
 * settings applied again.
 */
package com.zendeno.frontend.callstack.actions;

import com.zendeno.interception.hook.MethodSignature;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.standard.MethodInvocationTrigger;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.framework.treeview.model.ViewTreeNode;
import com.zendeno.frontend.framework.treeview.model.actions.TreeAction;
import com.zendeno.frontend.scripteditor.ScriptCompileChecker;
import com.zendeno.frontend.triggers.TriggerWizard;
import com.zendeno.frontend.calltree.AbstractTreeView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class ColumnSelector extends TreeAction {

    private static final Icon TRIGGER_ICON = GuiHelper.loadIcon("trigger_16.png");

    private AbstractTreeView controller;
    private AddToTriggerDialog triggerDialog;
    private TriggerWizard triggerStore;

    public ColumnSelector(AbstractTreeView controller) {
        this.controller = controller;
        putValue(NAME, "Add method trigger");
        putValue(SHORT_DESCRIPTION, "Add a method invocation trigger to the selected method");
        putValue(SMALL_ICON, TRIGGER_ICON);
        // Starts disabled, and nothing in this class enables it.
        setEnabled(false);
    }

    @Override
    public void performOn(TreePath path) {
        ViewTreeNode node = (ViewTreeNode) path.getLastPathComponent();
        ClassInfo methodDescriptor = node.getMethodDescriptor();
        List<Trigger> triggers = getTriggers();

        List<MethodInvocationTrigger> methodInvocationTriggers = new ArrayList<MethodInvocationTrigger>();
        for (Trigger trigger : triggers) {
            if (trigger instanceof MethodInvocationTrigger) {
                methodInvocationTriggers.add((MethodInvocationTrigger) trigger);
            }
        }

        // With no method invocation trigger there is nothing to pick from, so the dialog is
        // skipped.
        if (methodInvocationTriggers.isEmpty()) {
            addNewTrigger(methodDescriptor);
        } else {
            // The dialog is created on first use and kept, so later calls reuse it with a freshly
            // set trigger list.
            if (triggerDialog == null) {
                triggerDialog = new AddToTriggerDialog(controller.getMainWindow());
            }
            triggerDialog.setTriggers(methodInvocationTriggers);
            triggerDialog.showDialog(true);
            // Cancelling leaves the trigger configuration untouched.
            if (triggerDialog.wasCancelled()) {
                return;
            }

            if (triggerDialog.getChoice() == TriggerChoice.NEW) {
                addNewTrigger(methodDescriptor);
            } else {
                // A null result means the method was already present or the wizard reported
                // cancellation, and then no reload happens.
                if (interceptMethod(triggerDialog.getSelectedTrigger(), methodDescriptor) != null) {
                    reloadCallStack();
                }
            }
        }
    }

    private void reloadCallStack() {
        MainWindow mainWindow = controller.getMainWindow();
        // Recompiles every script of the session settings before the profiling settings are
        // applied again to the controller's frame.
        ScriptCompileChecker compileChecker = new ScriptCompileChecker(mainWindow.getWindow());
        compileChecker.compileAll(mainWindow.getSessionSettings());
        mainWindow.applyProfilingSettings(controller.getFrame(), true);
    }

    private List<Trigger> getTriggers() {
        return controller.getMainWindow().getSessionSettings().getTriggerConfig().getTriggers();
    }

    private void addNewTrigger(ClassInfo methodDescriptor) {
        Trigger trigger = interceptMethod(new MethodInvocationTrigger(), methodDescriptor);
        if (trigger != null) {
            // Only a trigger returned by interceptMethod joins the session's list, so a new
            // trigger whose wizard was cancelled is dropped.
            getTriggers().add(trigger);
            reloadCallStack();
        }
    }

    private Trigger interceptMethod(MethodInvocationTrigger trigger, ClassInfo methodDescriptor) {
        // The name is saved so it can be put back when the wizard reports cancellation.
        String savedTriggerName = trigger.getName();
        MethodSignature methodSelector = new MethodSignature(methodDescriptor);
        // Example: if the trigger already holds a signature equal to the one built from this node,
        // the user is warned and null is returned before the trigger changes.
        if (containsInvocation(trigger, methodSelector)) {
            GuiHelper.showMessage(controller, "The selected method is already intercepted by the selected trigger.", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        trigger.getMethods().add(methodSelector);

        if (triggerStore == null) {
            triggerStore = new TriggerWizard(controller.getMainWindow());
        }

        triggerStore.setTrigger(trigger);
        triggerStore.setFrame(controller.getFrame());
        triggerStore.setParentWindow(controller.getMainWindow().getWindow());
        if (triggerStore.isCancelled()) {
            trigger.setName(savedTriggerName);
            return null;
        } else {
            trigger.resetDescription();
        }

        return triggerStore.getTrigger();
    }

    private boolean containsInvocation(MethodInvocationTrigger trigger, MethodSignature newMethod) {
        for (MethodSignature existingMethod : trigger.getMethods()) {
            // Duplicates are decided by MethodSignature.equals, not by identity.
            if (existingMethod.equals(newMethod)) {
                return true;
            }
        }
        return false;
    }
}
