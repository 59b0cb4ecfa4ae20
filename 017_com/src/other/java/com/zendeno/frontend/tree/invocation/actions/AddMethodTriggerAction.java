/*
 * Tree action that makes a method invocation trigger intercept the stack frame of the selected
 * node. If the session has no method invocation triggers, it goes straight to a new trigger.
 * Otherwise a reusable AddToTriggerDialog lets the user choose between a new trigger and an
 * existing one. Either way, intercept adds the method to the trigger and hands it to a reusable
 * TriggerEditDialog. A new trigger is appended to the session's trigger list only when the edit is
 * not canceled, and the view is refreshed after any accepted change.
 */
package com.zendeno.frontend.tree.invocation.actions;

import com.zendeno.core.data.StackFrame;
import com.zendeno.frontend.editors.triggers.TriggerEditDialog;
import com.zendeno.frontend.views.common.tree.TreeNodeBase;
import com.zendeno.frontend.views.common.tree.actions.TreeAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.tree.invocation.InvocationTreeView;
import com.zendeno.frontend.settings.methods.InterceptedMethod;
import com.zendeno.frontend.settings.triggers.Trigger;
import com.zendeno.frontend.settings.triggers.types.MethodInvocationTrigger;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class AddMethodTriggerAction extends TreeAction {
   private static final Icon triggerIcon = FrontendApplication.loadIcon("trigger_16.png");
   private InvocationTreeView view;
   /**
    * Both dialogs are created on first use and kept for later invocations.
    */
   private AddToTriggerDialog triggerDialog;
   private TriggerEditDialog triggerEditor;

   public AddMethodTriggerAction(InvocationTreeView view) {
      this.view = view;
      this.putValue("Name", "Add method trigger");
      this.putValue("ShortDescription", "Add a method invocation trigger to the selected method");
      this.putValue("SmallIcon", triggerIcon);
      this.setEnabled(false);
   }

   @Override
   public void performAction(TreePath treePath) {
      TreeNodeBase node = (TreeNodeBase)treePath.getLastPathComponent();
      StackFrame stackFrame = node.getStackFrame();
      List<Trigger> temp = this.getTriggers();
      // Only the MethodInvocationTrigger entries of the session's trigger list are offered; other
      // trigger types are skipped.
      List<MethodInvocationTrigger> triggers = new ArrayList();
      for (Trigger trigger : temp) {
         if (trigger instanceof MethodInvocationTrigger) {
            triggers.add((MethodInvocationTrigger)trigger);
         }
      }

      if (triggers.isEmpty()) {
         this.addWithNewTrigger(stackFrame);
      } else {
         if (this.triggerDialog == null) {
            this.triggerDialog = new AddToTriggerDialog(this.view.getSessionFrame());
         }

         this.triggerDialog.setTriggers(triggers);
         this.triggerDialog.setDialogVisible(true);
         // Canceling the choice leaves the triggers and the tree untouched.
         if (this.triggerDialog.isCanceled()) {
            return;
         }

         if (this.triggerDialog.getTargetMode() == TriggerTarget.NEW) {
            this.addWithNewTrigger(stackFrame);
         } else {
            MethodInvocationTrigger trigger = this.triggerDialog.getSelectedTrigger();
            Trigger newTrigger = this.intercept(trigger, stackFrame);
            // A null result means a duplicate interception or a canceled edit, so there is nothing
            // to refresh. The existing trigger is already in the list, so nothing is added.
            if (newTrigger != null) {
               this.refreshTree();
            }
         }
      }

   }

   private void refreshTree() {
      this.view.getSessionFrame().refreshView(this.view.getViewKey(), true);
   }

   private List<Trigger> getTriggers() {
      return this.view.getSessionFrame().getSessionConfig().getTriggerConfig().getTriggers();
   }

   private void addWithNewTrigger(StackFrame stackFrame) {
      Trigger newTrigger = this.intercept(new MethodInvocationTrigger(), stackFrame);
      if (newTrigger != null) {
         // Only the edited trigger returned by the editor is appended, and only after the user
         // confirmed the edit.
         this.getTriggers().add(newTrigger);
         this.refreshTree();
      }

   }

   private Trigger intercept(MethodInvocationTrigger trigger, StackFrame stackFrame) {
      // Saved so that a canceled edit can restore the trigger's name.
      String oldName = trigger.getName();
      InterceptedMethod interception = new InterceptedMethod(stackFrame);
      if (this.containsInterception(trigger, interception)) {
         FrontendApplication.showMessage(this.view, "The selected method is already intercepted by the selected trigger.", 2);
         return null;
      } else {
         // The interception is added before the editor sees the trigger, so the trigger being
         // edited already lists the selected method.
         trigger.getInterceptedMethods().add(interception);
         if (this.triggerEditor == null) {
            this.triggerEditor = new TriggerEditDialog(this.view.getSessionFrame());
         }

         this.triggerEditor.setTrigger(trigger);
         this.triggerEditor.setSourceView(this.view.getViewKey());
         this.triggerEditor.setProfilingSettings(this.view.getSessionFrame().getProfilingSettings());
         if (this.triggerEditor.editCanceled()) {
            // On cancel, the saved name is restored, and null tells the caller not to add or
            // refresh.
            trigger.setName(oldName);
            return null;
         } else {
            trigger.commitChanges();
            return this.triggerEditor.getEditedTrigger();
         }
      }
   }

   private boolean containsInterception(MethodInvocationTrigger trigger, InterceptedMethod interception) {
      for (InterceptedMethod i : trigger.getInterceptedMethods()) {
         // Duplicates are detected with InterceptedMethod.equals, not by identity.
         if (i.equals(interception)) {
            return true;
         }
      }

      return false;
   }
}
