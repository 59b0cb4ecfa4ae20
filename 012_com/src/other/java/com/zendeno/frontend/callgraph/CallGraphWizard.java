/*
 * Two-step wizard for creating a call graph. The first step chooses threads, thread status and
 * aggregation, and entering the second step sends a CallGraphRequest for those choices. While the
 * request is pending, the cursor shows waiting and the navigation buttons are disabled.
 * responseReceived then stores the ReferenceIndexMessage, fills the method panel with its nodes
 * and re-enables the buttons. After the dialog closes, the owning CallGraphView reads the stored
 * graph, start nodes and options, and uses the completed flag to decide whether to build the
 * graph.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.frontend.FrontendUtil;
import com.quavofen.ui.PhaseListener;
import com.quavofen.ui.Wizard;
import com.quavofen.ui.WizardDialog;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.messages.ReferenceIndexMessage;
import com.zendeno.core.comm.request.CallGraphRequest;
import com.zendeno.frontend.view.AbstractDetailView;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

public class CallGraphWizard extends Wizard implements PhaseListener, ResponseListener {
    private static final int DIALOG_WIDTH = 650;
    private static final int DIALOG_HEIGHT = 480;
    private static final int SIDE_WIDTH = 170;

    private static final String OPTIONS_STEP = "options";
    private static final String METHOD_STEP = "method";

    private static final String WIZARD_HELP_ID = "zendeno.views.cpu.graph.wizard";

    private GraphOptionsPanel optionsPanel;
    private MethodPanel methodPanel;

    private CallGraphView owner;
    /**
     * Set by complete and cleared on every phase change.
     */
    private boolean completed = false;
    private ReferenceIndexMessage callGraph;

    public CallGraphWizard(CallGraphView owner) {
        super(null, "Create call graph");
        this.owner = owner;
        createPages();
    }

    public void setVisible(boolean visible) {
        // Each showing starts from the default options and a normal cursor, even if the last run
        // left a wait cursor.
        if (visible) {
            optionsPanel.resetOptions();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        super.setVisible(visible);
    }

    public boolean isCompleted() {
        return completed;
    }

    public CallGraphView getOwner() {
        return owner;
    }

    public void complete() {
        completed = true;
        optionsPanel.setControlsEnabled(true);
        super.complete();
    }

    public void responseReceived(final ResponseEvent responseEvent) {
        // Runs on the Swing event thread; the nodes are grouped at the aggregation level currently
        // selected in the options panel.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                callGraph = (ReferenceIndexMessage) responseEvent.getResponse();
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                methodPanel.setNodes(callGraph.getIndexById(), optionsPanel.getAggregationLevel());
                methodPanel.reloadPage();
                optionsPanel.setControlsEnabled(true);
            }
        });
    }

    public GraphOptionsPanel getOptionsPanel() {
        return optionsPanel;
    }

    public MethodPanel getMethodPanel() {
        return methodPanel;
    }

    public void onPhaseChanged(String phase) {
        completed = false;

        // Returning to the options step refreshes the thread list.
        if (phase.equals(OPTIONS_STEP)) {
            optionsPanel.reloadPage();
        } else if (phase.equals(METHOD_STEP)) {
            CallGraphRequest request = new CallGraphRequest(optionsPanel.getThreadSelection().getThreadIds(), optionsPanel.getAggregationLevel(), optionsPanel.getThreadStatus());
            owner.getFrame().getMenuBarHolder().sendRequestMonitor(request);
            // Back and next stay disabled until responseReceived or complete turns them on again.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            optionsPanel.setControlsEnabled(false);
        }
    }

    protected void definePhases() {
        addPhase(OPTIONS_STEP, "Select graph options");
        addPhase(METHOD_STEP, "Select first node");
    }

    protected int getDefaultWidth() {
        return DIALOG_WIDTH;
    }

    protected int getDefaultHeight() {
        return DIALOG_HEIGHT;
    }

    protected int getSidebarWidth() {
        return SIDE_WIDTH;
    }

    protected void onShow() {
        super.onShow();
        WizardDialog dialog = getDialog();
        // The dialog is registered here and unregistered in onHidden, so each showing is paired.
        AbstractDetailView.registerDialog(dialog);
        // Centers the dialog and binds the help key to this wizard's help id.
        dialog.setBounds(dialog.getCenteredBounds());
        FrontendUtil.enableHelpKey(getRootPane(), WIZARD_HELP_ID);
    }

    protected void onHidden() {
        super.onHidden();
        AbstractDetailView.unregisterDialog(getDialog());
    }

    private void createPages() {
        // Pages are added in phase order: options first, then method selection.
        optionsPanel = new GraphOptionsPanel(this);
        methodPanel = new MethodPanel(this);
        addPanel(optionsPanel);
        addPanel(methodPanel);
    }

    public ReferenceIndexMessage getCallGraph() {
        return callGraph;
    }
}
