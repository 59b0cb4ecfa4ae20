/*
 * Runs a two-step wizard for building a call graph: graph options first, then the methods to show
 * first. onStepCompleted reacts to each step. The options step is validated, and the method step
 * builds a GraphRequest from the options panel and sends it through CallGraphView.requestGraph.
 * While the request runs, the dialog shows a wait cursor and the options are disabled. On success
 * applyGraph stores the graph and fills the method panel. On timeout cancel runs, which re-enables
 * the options and sets the completed flag that CallGraphView reads after the dialog closes.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.wizard.WizardDialog;
import com.welneria.framework.wizard.WizardStepListener;
import com.welneria.framework.wizard.WizardWindow;
import com.zendeno.core.source.requests.GraphRequest;
import com.zendeno.frontend.common.base.DialogPlacement;
import com.zendeno.frontend.threads.ThreadSelection;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

/**
 * dialog for creating the call graph
 *
 */
public class CallGraphDialog extends WizardDialog implements WizardStepListener {
    private static final int DEFAULT_WIDTH = 750;
    private static final int DEFAULT_HEIGHT = 550;
    /**
     * Returned by getIndexWidth as the width of the wizard's step index column.
     */
    private static final int SPLIT_HEIGHT = 170;

    private static final String OPTIONS_KEY = "options";
    private static final String METHOD_KEY = "method";

    private CallGraphOptions optionsPanel;
    private MethodSelectionPanel methodPanel;

    private CallGraphView parentView;
    /**
     * Set true only by cancel and false whenever a step completes; CallGraphView treats false as
     * the signal to load the result.
     */
    private boolean completed = false;
    private CallGraph resultGraph;

    public CallGraphDialog(CallGraphView parentView) {
        super(null, CpuMessages.getString("create.call.graph.title"));
        this.parentView = parentView;
        // parentView is assigned first because MethodSelectionPanel.initComponents reaches it
        // through getParentView().
        createComponents();
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Options are reloaded on every showing, and the cursor is reset in case an earlier
            // request left the wait cursor set.
            optionsPanel.refreshOptions();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        super.setVisible(b);
    }

    public boolean isCompleted() {
        return completed;
    }

    public CallGraphView getParentView() {
        return parentView;
    }

    @Override
    public void cancel() {
        // Options are re-enabled because a pending graph request disables them.
        completed = true;
        optionsPanel.setOptionsEnabled(true);
        super.cancel();
    }

    /**
     * 执行成功后回调这里
     *
     * @param modelHolder
     */
    private void applyGraph(final CallGraph modelHolder) {
        // The result is handed to the event dispatch thread, so the Swing updates happen there
        // whichever thread delivers the graph.
        SwingUtilities.invokeLater(() -> {
            resultGraph = modelHolder;
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            methodPanel.showNodes(resultGraph.getNodes(), optionsPanel.getViewType());
            methodPanel.finishLoading();
            optionsPanel.setOptionsEnabled(true);
        });
    }

    public CallGraphOptions getOptionsPanel() {
        return optionsPanel;
    }

    public MethodSelectionPanel getMethodPanel() {
        return methodPanel;
    }

    /**
     * 点完ok，就是这里返回了
     *
     * @param id
     */
    @Override
    public void onStepCompleted(String id) {
        // Finishing any step clears the flag; only a later cancel sets it again.
        completed = false;
        if (id.equals(OPTIONS_KEY)) {
            optionsPanel.validateOptions();
        } else if (id.equals(METHOD_KEY)) {
            ThreadSelection selection = optionsPanel.getThreadSelection();
            // The request combines the selected threads, view type, thread status and thread
            // filters, plus the view filter and the graph filter's options.
            GraphRequest request = new GraphRequest(selection.getThreads(), optionsPanel.getViewType(), optionsPanel.getThreadStatus(), optionsPanel.getThreadFilters())
                    .setFilter(optionsPanel.getViewFilter());
            request.setOptions(optionsPanel.getGraphFilter().getOptions());
            // The previous graph is cleared before the new request is sent.
            parentView.clearGraph();
            //这个是请求后需要执行的逻辑
            parentView.requestGraph(request, selection.getSelected(), selection.getThreads(), optionsPanel.getGraphFilter(), this::applyGraph, o -> cancel());
            // The wait cursor and disabled options stay until applyGraph or cancel restores them.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            optionsPanel.setOptionsEnabled(false);
        }
    }

    @Override
    protected void registerSteps() {
        addStep(OPTIONS_KEY, CpuMessages.getString("select.graph.options.index.label"));
        addStep(METHOD_KEY, CpuMessages.getString("select.first.node.index.label"));
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected int getIndexWidth() {
        return SPLIT_HEIGHT;
    }

    @Override
    protected void initBounds() {
        super.initBounds();
        WizardWindow window = getWizardWindow();
        // Stored placement is applied first, then the window takes its adjusted bounds.
        DialogPlacement.applyPlacement(window);
        window.setBounds(window.getAdjustedBounds());
    }

    @Override
    protected void saveBounds() {
        super.saveBounds();
        DialogPlacement.storePlacement(getWizardWindow());
    }

    private void createComponents() {
        optionsPanel = new CallGraphOptions(this);
        methodPanel = new MethodSelectionPanel(this);

        // The options panel is added before the method panel, matching the order the steps are
        // registered.
        addPanel(optionsPanel);
        addPanel(methodPanel);
    }

    public CallGraph getResultGraph() {
        return resultGraph;
    }

    @Override
    public void release() {
        // The view reference is dropped before the base release, so getParentView returns null
        // afterwards.
        parentView = null;
        super.release();
    }
}
