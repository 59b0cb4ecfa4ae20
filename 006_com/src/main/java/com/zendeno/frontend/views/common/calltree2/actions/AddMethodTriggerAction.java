/*
 * Adds the selected node's method to a method invocation trigger. When the session has no such
 * trigger, a new one is built and opened in the trigger editor. Otherwise a dialog asks whether to
 * create a new trigger or extend an existing one. Each accepted edit triggers a compilation check
 * and reapplies the profiling settings. The chooser dialog and the editor are created on first use
 * and reused afterwards.
 */
package com.zendeno.frontend.views.common.calltree2.actions;

import com.zendeno.trigger2.MethodInvocationTrigger;
import com.zendeno.trigger.Trigger;
import com.zendeno.a.methodscript.MethodRef;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.scripts.editor.SessionValidator;
import com.zendeno.frontend.tree.AbstractNodeIcon;
import com.zendeno.frontend.tree.action.AbstractTreeAction;
import com.zendeno.frontend.triggers.TriggerEditDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class AddMethodTriggerAction extends AbstractTreeAction {
  
  private static final Icon triggerIcon = FrontendUtil.loadImage("trigger_16.png");
  private AbstractCallTreeView treePanel;
  private AddToTriggerDialog dialog;
  private TriggerEditDialog triggerEditor;
  
  public AddMethodTriggerAction(AbstractCallTreeView treePanel) {
    this.treePanel = treePanel;
    putValue(NAME, "Add Method Trigger");
    putValue(SHORT_DESCRIPTION, "Add a method invocation trigger to the selected method");
    putValue(SMALL_ICON, triggerIcon);
    setEnabled(false);
  }

  @Override
  public void performOnPath(TreePath path) {
    AbstractNodeIcon node = (AbstractNodeIcon) path.getLastPathComponent();
    MethodInfo2 miu = node.getMethodInfo();
    // The session's live trigger list; only MethodInvocationTrigger entries are offered in the
    // dialog.
    List triggerList = getTriggers();
    
    List methodTriggers = new ArrayList();
    for (Iterator iter = triggerList.iterator(); iter.hasNext(); ) {
      Trigger trigger = (Trigger)iter.next();
      if (trigger instanceof MethodInvocationTrigger) {
        methodTriggers.add((MethodInvocationTrigger)trigger);
      }
    }
    if (methodTriggers.isEmpty()) {
      addNewTrigger(miu);
    } else {
      // Created once and refilled on each use, so the dialog keeps its selection between calls.
      if (dialog == null) {
        dialog = new AddToTriggerDialog((FrontendFrame)treePanel.getSession());
      }
      dialog.updateTriggerList(methodTriggers);
      dialog.setShown(true);
      if (dialog.wasCancelled()) {
        return;
      }
      // NEW goes through the same path as having no triggers; EXISTING edits the chosen trigger,
      // which is already in the session list and so is not added again.
      if (dialog.getTarget2() == TriggerTarget.NEW) {
        addNewTrigger(miu);
      } else {
        if (createTrigger(dialog.getSelectedTrigger(),  miu) != null) {
          refreshTree();
        }
      }
    }
  }
  
  private void refreshTree() {
    FrontendFrame frame = (FrontendFrame)treePanel.getSession();
    // Compilation is checked before the profiling settings are reapplied to the host window.
    new SessionValidator(frame.getWindowHandle()).checkCompilation(frame.getSession2());
    frame.applyProfilingSettings(treePanel.getHostWindow(), true);
  }

  private List getTriggers() {
    FrontendFrame frame = (FrontendFrame)treePanel.getSession();
    return frame.getSession2().getTriggers().getEntries();
  }
  
  private void addNewTrigger(MethodInfo2 miu) {
    MethodInvocationTrigger trigger = new MethodInvocationTrigger();
    Trigger trg = createTrigger(trigger, miu);
    if (trg != null) {
      // Only a non-null result from the editor is added; a duplicate or canceled edit adds
      // nothing.
      getTriggers().add(trg);
      refreshTree();
    }
  }
  
  private Trigger createTrigger(MethodInvocationTrigger trigger, MethodInfo2 miu) {
    String origName = trigger.getName();
    MethodRef mref = new MethodRef(miu);
    // Compares the method reference against each one already on the trigger with equals; on a
    // match, a warning is shown and null is returned before the editor opens.
    if (isIntercepted(trigger, mref)) {
      FrontendUtil.showMessage(treePanel, "The selected method is already intercepted by the selected trigger.",
          JOptionPane.WARNING_MESSAGE);
      return null;
    }
    // The method is added before the editor opens, so the dialog shows it among the trigger's
    // methods.
    trigger.getMethods().add(mref);
    
    // show edit dialog
    if (triggerEditor == null) {
      triggerEditor = new TriggerEditDialog((FrontendFrame)treePanel.getSession());
    }
    triggerEditor.setTrigger(trigger);
    triggerEditor.setParentComponent(treePanel.getHostWindow());
    triggerEditor.setParentWindow(((FrontendFrame)treePanel.getSession()).getWindowHandle());
    if (triggerEditor.showAndIsCanceled()) {
      // editing has been canceled; the built trigger keeps its name (no setter), so nothing is restored
      return null;
    }
    trigger.clearCachedDescription();
    // The result is whatever the editor returns, after the trigger's cached description is
    // cleared.
    return triggerEditor.getEditedTrigger();
  }

  private boolean isIntercepted(MethodInvocationTrigger trigger, MethodRef mref) {
    for (Iterator iter = trigger.getMethods().iterator(); iter.hasNext(); ) {
      MethodRef r = (MethodRef)iter.next();
      if (r.equals(mref)) {
        return true;
      }
    }
    return false;
  }

}
