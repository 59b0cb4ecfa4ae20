/*
 * Provides a toolbar action that runs a user script against the one heap instance selected in an
 * instance view. On each invocation it checks that the node is ready, reuses or rebuilds a script
 * dialog tied to the node's frame, and opens that dialog for the selected instance. If the dialog
 * yields a script context, the context is sent as a synchronous heap-dump evaluation command under
 * a progress runner. The returned result is stored back on the context, and then either its error
 * is shown on the node or its output is shown in a result dialog.
 */
package com.zendeno.frontend.instance.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.gui.ProgressRunner;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.model.ValueSource;
import com.zendeno.model.ScriptSourceHolder;
import com.zendeno.core.commands.results.ScriptResult;
import com.zendeno.core.commands.heap.script.ScriptContext;
import com.zendeno.core.objects.InstanceRef;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.views.heap.InstanceNode;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heap.walker.objects.instance.InstanceView;
import com.zendeno.frontend.views.heap.walker.objects.instance.ScriptDialog;
import com.zendeno.frontend.views.heap.walker.objects.instance.ScriptResultDialog;
import com.zendeno.frontend.views.heap.walker.objects.tree.InstanceTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class RunScriptAction extends ToolbarAction {
    public static final String RUN_SCRIPT_ACTION_NAME = HeapWalkerMessages.getString("run.script.on.instance.action");
    private static final ActionIcon scriptIcon = DialogUtil.loadIcon("script.svg");

    private InstanceView panel;
    /**
     * Cached dialog that is kept between invocations, so its state survives repeated use; it is
     * replaced whenever its owner frame is no longer the node's frame.
     */
    private ScriptDialog scriptDialog;

    public RunScriptAction(InstanceView panel) {
        this.panel = panel;
        setActionName(RUN_SCRIPT_ACTION_NAME);
        putValue("ShortDescription", HeapWalkerMessages.getString("run.script.on.instance.description"));
        scriptIcon.installOn(this);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        InstanceNode snapshotTreeNode = panel.getInstanceNode();
        // If the node is not ready, the action returns silently: no dialog is opened and no
        // command is sent.
        if (!snapshotTreeNode.isReady()) {
            return;
        }

        final BaseFrame frame = snapshotTreeNode.getFrame();
        // The frame is compared by identity, so a dialog owned by an earlier frame is never
        // reused. On the very first call the null check forces creation.
        if (scriptDialog == null || scriptDialog.getOwnerFrame() != frame) {
            // The node's frontend is cast both to ValueSource and to Frontend, so it must
            // implement both, otherwise a ClassCastException is thrown here.
            scriptDialog = new ScriptDialog(panel.getInstanceNode(), new ScriptSourceHolder((ValueSource) snapshotTreeNode.getFrontend()), (Frontend)snapshotTreeNode.getFrontend());
        }

        // With no single instance selected, nothing further happens, not even opening the dialog.
        InstanceRef instanceRef = findSelectedInstance();
        if (instanceRef != null) {
            scriptDialog.open(snapshotTreeNode.getModel().getSnapshot(), instanceRef);

            // A null result from the dialog means there is no script to evaluate, and the method
            // ends without contacting the backend.
            final ScriptContext scriptContext = (ScriptContext) scriptDialog.getResult();
            if (scriptContext != null) {
                try {
                    // The lambda runs the HEAP_DUMP_EVAL_STRING_EXPRESSION command with the
                    // context and expects a ScriptResult back. ProgressRunner shows the localized
                    // label over the node's frame while it runs.
                    ScriptResult res =
                        ProgressRunner.runWithProgress(
                                () -> ((Frontend)snapshotTreeNode.getFrontend()).getSyncCommands()
                                        .executeSync(com.zendeno.core.commands.Command.HEAP_DUMP_EVAL_STRING_EXPRESSION, scriptContext, ScriptResult.class),
                                HeapWalkerMessages.getString("executing.script.label"),
                                snapshotTreeNode.getFrame());
                    // A null result shows nothing. Otherwise the result is attached to the context
                    // first, and an error takes precedence over output, so output is displayed
                    // only when getError() is null.
                    if (res != null) {
                        scriptContext.setResult(res);
                        if (res.getError() != null) {
                            snapshotTreeNode.showError(res.getError());
                        } else {
                            new ScriptResultDialog(snapshotTreeNode, res.getOutput()).display(true);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the command or from either dialog is reported here
                    // instead of propagating out of the event handler.
                    ErrorReporter.report(e);
                }
            }
        }
    }

    /**
     * Returns the instance only when exactly one path is selected and that path ends in an
     * InstanceTreeNode. Zero paths, two or more paths, or any other node type all give null; for
     * example, selecting two instances yields null.
     */
    private InstanceRef findSelectedInstance() {
        TreePath[] selectedNodes = panel.getSelectedPaths();
        if (selectedNodes.length == 1) {
            Object selectedNode = selectedNodes[0].getLastPathComponent();
            if (selectedNode instanceof InstanceTreeNode) {
                return ((InstanceTreeNode)selectedNode).getInstanceRef();
            }
        }
        return null;
    }

}
