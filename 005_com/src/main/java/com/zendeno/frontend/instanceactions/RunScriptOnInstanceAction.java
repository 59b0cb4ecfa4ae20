/*
 * Toolbar action that runs a script against the single selected heap object in an object-set tree
 * and shows what comes back. On activation it builds an evaluation dialog for the session's
 * current frame, or reuses the one it already holds. It passes the selected object to that dialog
 * and reads back request parameters. When there are parameters, it sends them synchronously over
 * the frontend connection behind a wait dialog. It then shows either the returned value in the
 * session or the returned key text in a result dialog.
 */
package com.zendeno.frontend.instanceactions;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WaitDialogs;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.request.params.EvalParams;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.snapshot.StringPairResult;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.graph.tree.TreeNodeBase;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.tree.EvalStringDialog;
import com.zendeno.frontend.heapwalker.tree.ObjectSetTreeView;
import com.zendeno.frontend.heapwalker.tree.ScriptResultDialog;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionSettings;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class RunScriptOnInstanceAction extends ToolbarAction
{
    public static final String actionName = HeapWalkerMessages.getString("run.script.on.instance.action");
    private static final Icon icon = DialogUtil.getIcon("run_script_16.png");
    /**
     * Tree whose selection supplies the object; it also gives access to the session, frame and
     * frontend.
     */
    private ObjectSetTreeView treeView;
    /**
     * Evaluation dialog kept between invocations and rebuilt only when its owner frame no longer
     * matches the session's frame.
     */
    private EvalStringDialog graphPanel;

    public RunScriptOnInstanceAction(ObjectSetTreeView treeView)
    {
        this.treeView = treeView;

        setName4(actionName);
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("run.script.on.instance.description"));
        putValue(SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        DescriptionContext session = treeView.getSession();
        // Without any selection in the session the action does nothing at all, not even building
        // the dialog.
        if (!session.hasSelection()) {
            return;
        }
        BaseFrame frame = session.getFrame();
        // Rebuilt when none exists yet or when it belongs to a different frame than the session
        // currently uses, so a later run never opens over a stale owner.
        if (graphPanel == null || graphPanel.getOwnerFrame() != frame) {
            graphPanel = new EvalStringDialog(treeView.getSession(),
                                              new SessionSettings((ConfigSource)session.getFrontend()),
                                              session.getFrontend());
        }
        // Null unless exactly one tree path is selected and it ends in a TreeNodeBase; in that
        // case nothing further happens.
        HeapItem selectedObject = getSelectedScript();
        if (selectedObject != null) {
            graphPanel.evaluate(session.getEvalContext().getExecutor(), selectedObject);
            // A null result here means no request is sent and nothing is shown.
            EvalParams params = graphPanel.getRequestParams();
            if (params != null) {
                try {
                    // runWaiting shows a wait dialog owned by the session frame while the eval
                    // command executes synchronously and is decoded as a StringPairResult.
                    StringPairResult stringPairResult = WaitDialogs.runWaiting(() -> session.getFrontend().getConnection().
                            executeSync(CommandType.HEAP_DUMP_EVAL_STRING_EXPRESSION,
                                        params, StringPairResult.class),
                            HeapWalkerMessages.getString("executing.script.label"), session.getFrame());
                    if (stringPairResult != null) {
                        // A non-null value goes to the session's value display; otherwise the key
                        // text is shown in a ScriptResultDialog. A null result shows nothing.
                        if (stringPairResult.getValue() != null) {
                            session.showValue(stringPairResult.getValue());
                        } else {
                            new ScriptResultDialog(session, stringPairResult.getKey()).setVisible2(true);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the request is reported in an error dialog instead of
                    // escaping the Swing event handler.
                    ErrorDialog.showError(e);
                }
            }
        }
    }

    /**
     * Example: with two rows selected the array has length 2, so null is returned even if both
     * rows are TreeNodeBase instances.
     */
    private HeapItem getSelectedScript()
    {
        TreePath[] selectionPaths = treeView.getSelectionPaths2();
        if (selectionPaths.length != 1) {
            return null;
        }
        Object component = selectionPaths[0].getLastPathComponent();
        if (component instanceof TreeNodeBase) {
            return ((TreeNodeBase)component).getObject();
        }
        return null;
    }
}
