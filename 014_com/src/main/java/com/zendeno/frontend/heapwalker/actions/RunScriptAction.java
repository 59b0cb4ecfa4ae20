/*
 * Toolbar action that evaluates a script against the one object selected in a heap walker tree and
 * shows the string it returns. When triggered, it checks that heap data is loaded and finds the
 * selected object's model. It prepares a cached expression editor with the current object set and
 * that model, then takes the request the editor builds. It sends that request to the profiling
 * controller while a progress dialog is shown. A response error goes to the view's error display,
 * a result opens a result dialog, and any thrown exception opens an exception dialog.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.protocol.AgentCommand;
import com.zendeno.core.messages.OffsetBundleRequest;
import com.zendeno.core.snapshot.StringPairResponse;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker2.ObjectNode;
import com.zendeno.frontend.j.c.e.f.g.objects.AbstractTreeView;
import com.zendeno.frontend.j.c.e.f.g.objects.EvalScriptExpression;
import com.zendeno.frontend.j.c.e.f.g.objects.ScriptResultDialog;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.settings.SessionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class RunScriptAction extends ToolbarAction {

  public static final String NAME = "Run Script On Selected Instance";
  private static final Icon icon = IconLoader.loadIcon("run_script_16.png");

  private AbstractTreeView panel;
  /**
   * Created on first use and kept between invocations; replaced only when the heap walker's frame
   * is a different instance from the editor's owner frame.
   */
  private EvalScriptExpression graphAction;

  public RunScriptAction(AbstractTreeView panel) {
    this.panel = panel;
    putValue(Action.NAME, NAME);
    putValue(Action.SHORT_DESCRIPTION, "Run a script on the selected instance and show the returned string value");
    putValue(Action.SMALL_ICON, icon);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    HeapWalkerView heapWalkerView = panel.getSession();
    // Without loaded heap data the action returns silently; no editor is created and no command is
    // sent.
    if (!heapWalkerView.isDataAvailable()) return;

    CascadingFrame frame = heapWalkerView.getFrame();
    
    // the expression editor is bound to a frame, so it is recreated when the frame changes
    if (graphAction == null || graphAction.getOwnerFrame() != frame) {
      graphAction = new EvalScriptExpression(panel.getSession(),
                                             new SessionProvider((SessionConfigHolder) heapWalkerView.getSessionContext()),
                                             (SessionFrame) heapWalkerView.getSessionContext());
    }
    // Null unless exactly one tree path is selected and it ends in an ObjectNode, so a missing or
    // multiple selection makes the action do nothing.
    BaseTreeModel selectedNode = getSelectedNode();
    if (selectedNode == null) return;

    // The request is read only after prepare, so it reflects this object set and this selection; a
    // null request ends the action before anything is sent.
    graphAction.prepare(heapWalkerView.getCurrentView().getObjectSet(), selectedNode);

    final OffsetBundleRequest r = (OffsetBundleRequest) graphAction.getRequest();
    if (r == null) return;

    try {
      // The command runs inside runWithProgress, owned by the heap walker frame; the controller is
      // looked up inside the task, at the time it runs.
      StringPairResponse response = ProgressDialogs.runWithProgress(() -> {
        ProfilingController controller = ((SessionFrame) heapWalkerView.getSessionContext()).getController();
        return controller.executeCommand(AgentCommand.HEAP_DUMP_EVAL_STRING_EXPRESSION,
                             r, StringPairResponse.class);
      }, "Executing script", heapWalkerView.getFrame());

      // A null response shows nothing; a non-null error message takes priority over any result.
      if (response != null) {
        if (response.getErrorMessage() != null) {
          heapWalkerView.showError(response.getErrorMessage());
        }
        else {
          ScriptResultDialog dialog = new ScriptResultDialog(heapWalkerView, response.getResult());
          dialog.showDialog(true);
        }
      }
    }
    catch (Exception ex) {
      // Exceptions raised by the progress run or the command are reported in an exception dialog
      // instead of propagating out of the action.
      ErrorDialog.showException(ex);
    }
  }

  private BaseTreeModel getSelectedNode() {
    TreePath[] selectionPaths = panel.getSelectedPaths();
    // Zero or several selected paths both count as no selection.
    if (selectionPaths.length != 1) return null;

    Object node = selectionPaths[0].getLastPathComponent();
    if(node instanceof ObjectNode)
      return ((ObjectNode) node).getModel();
    else 
      return null;
  }

}
