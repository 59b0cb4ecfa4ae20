/*
 * Toolbar action that runs a script against the one heap object selected in an object tree view.
 * Each time it fires, it requires a live session and gives the snapshot's script environment and
 * the selected item to a script dialog. It then sends the dialog's evaluation request to the
 * profiling session while a progress dialog is shown, and displays the response either as an
 * outgoing-reference query or as plain text.
 */
package com.zendeno.frontend.heap.actions;

import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ProgressDialog2;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.backend.Backend;
import com.zendeno.backend.BackendWrapper;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.requests.heap.EvalStringExpressionRequest;
import com.zendeno.core.config.responses.EvalExpressionResponse;
import com.zendeno.core.events.HeapItem;
import com.zendeno.frontend.heapwalker.outgoing.HeapNode;
import com.zendeno.frontend.treeview.AbstractObjectTreeView;
import com.zendeno.frontend.views.heapwalker.objects.tree.ui.ScriptDialog;
import com.zendeno.frontend.views.heapwalker.objects.tree.ui.ScriptResultDialog;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class RunScriptAction
    extends ToolbarAction
{
    public static final String ACTION_NAME = FrontendMessages.getMessage("run.script.on.instance.action");

    private static final Icon icon = FrontendUtil.loadImage("run_script_16.png");

    private AbstractObjectTreeView view;
    /**
     * Built on first use and rebuilt whenever the view's current owner frame differs from the
     * dialog's parent frame, so the dialog belongs to the window that hosts the view.
     */
    private ScriptDialog graphView;

    public RunScriptAction(AbstractObjectTreeView view) {
        this.view = view;

        putValue(Action.NAME, ACTION_NAME);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("run.script.on.instance.description"));
        putValue(Action.SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        com.zendeno.frontend.heapwalker.HeapWalkerView heapWalkerView = view.getSession();

        // Returns early when requireLiveSession reports false, because the script is evaluated by
        // a request sent through the session.
        if (!heapWalkerView.requireLiveSession())
            return;

        BaseFrame owner = heapWalkerView.getOwnerFrame();

        if (graphView == null || graphView.getParentFrame() != owner)
            graphView = new ScriptDialog(view.getSession(), new BackendWrapper((Backend)heapWalkerView.getMainWindow()), (MainWindow)heapWalkerView.getMainWindow());

        // Null unless exactly one tree row is selected and that row is a heap node, so a
        // multi-selection does nothing.
        HeapItem selectedObject = getSelectedObject();

        if (selectedObject != null) {
            graphView.setTarget(heapWalkerView.getHeapSnapshot().getScriptEnvironment(), selectedObject);

            // A null result means the dialog produced no request, and then nothing is sent.
            EvalStringExpressionRequest expression = (EvalStringExpressionRequest)graphView.getResult();

            if (expression != null) {
                try {
                    // The blocking request runs under a progress dialog owned by the view's frame;
                    // any exception it throws, including a failed cast, is reported by the catch
                    // below.
                    EvalExpressionResponse response = ProgressDialog2.runWithProgress(() -> {
                        return ((MainWindow)heapWalkerView.getMainWindow()).getProfilingSession().sendRequest(CommandType.HEAP_DUMP_EVAL_STRING_EXPRESSION, expression, EvalExpressionResponse.class);
                    }, FrontendMessages.getMessage("executing.script.label"), heapWalkerView.getOwnerFrame());

                    if (response != null) {
                        // A response carrying a value opens an outgoing query on that value;
                        // otherwise only its text is shown.
                        if (response.getValue() != null)
                            heapWalkerView.queryOutgoing(response.getValue());
                        else
                            new ScriptResultDialog(heapWalkerView, response.getText()).showDialog(true);
                    }
                }
                catch (Exception ex) {
                    ErrorDialog.showException(ex);
                }
            }
        }
    }

    private HeapItem getSelectedObject() {
        TreePath[] selectionPaths = view.getSelectionPaths2();

        if (selectionPaths.length != 1)
            return null;

        Object node = selectionPaths[0].getLastPathComponent();

        if (node instanceof HeapNode)
            return ((HeapNode) node).getHeapItem();

        return null;
    }
}
