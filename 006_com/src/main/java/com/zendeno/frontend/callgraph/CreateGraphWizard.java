/*
 * A two-step wizard for creating a call graph. The options page collects the thread selection,
 * aggregation level and thread status. Requesting the second step sends a SetCallTreeCommand and
 * disables the options. The reply arrives through onResponse and WizardResponseHandler, which
 * fills and activates the node page. CallGraphView2 reads the cancel flag, the response and both
 * pages when the dialog closes.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.wizard.PhaseHandler;
import com.welneria.framework.wizard.WizardDialog;
import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.core.comm.command.SetCallTreeCommand;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.AllocationStats;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.ViewWrapper;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

public class CreateGraphWizard extends WizardPanel2 implements PhaseHandler, ResponseListener {
    private static final int DIALOG_WIDTH = 650;
    private static final int DIALOG_HEIGHT = 480;
    private static final int SIDEBAR_WIDTH = 170;

    private static final String PAGE_OPTIONS = "options";
    private static final String PAGE_METHOD = "method";

    private static final String HELP_ID = "zendeno.views.cpu.graph.wizard";

    /**
     * optionsPage and nodePage are package-visible so that WizardResponseHandler can reach them
     * directly.
     */
    CallGraphOptionsPanel optionsPage;
    NodeSelectionPage nodePage;

    private CallGraphView2 view;
    /**
     * Set true by cancel and reset to false on each phase request, so it is true only if the last
     * thing done was a cancel.
     */
    private boolean finished2 = false;
    /**
     * Written by WizardResponseHandler on the event thread when the stats reply arrives.
     */
    AllocationStats response;

    public CreateGraphWizard(CallGraphView2 view) {
        super(null, "Create call graph");
        this.view = view;
        createPages();
    }

    @Override
    public void setVisible(boolean v) {
        if (v) {
            // The options are reset and any wait cursor from an earlier run is cleared each time
            // the dialog is shown.
            optionsPage.resetSelections();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        super.setVisible(v);
    }

    /**
     * Used by the view so it knows whether to calculate the graph
     * when the wizard dialog is finished.
     */
    public boolean createSidebar() {
        return finished2;
    }

    public CallGraphView2 showBusyOverlay() {
        return view;
    }

    @Override
    public void cancel() {
        finished2 = true;
        // The options are re-enabled here because a cancel during loading would otherwise leave
        // them disabled from onPhaseRequested.
        optionsPage.setOptionsEnabled(true);
        super.cancel();
    }

    @Override
    public void onResponse(ResponseEvent event) {
        // Queues the work with invokeLater so that the pages and cursor change on the event
        // thread.
        SwingUtilities.invokeLater(new WizardResponseHandler(this, event));
    }

    public CallGraphOptionsPanel getLayeredRoot() {
        return optionsPage;
    }

    public NodeSelectionPage hideBusyOverlay() {
        return nodePage;
    }

    @Override
    public void onPhaseRequested(String id) {
        finished2 = false;
        if (id.equals(PAGE_OPTIONS)) {
            optionsPage.activate();
        } else if (id.equals(PAGE_METHOD)) {
            // The node list for the second step is fetched from the profiler using the options
            // chosen on the first step.
            SetCallTreeCommand command = new SetCallTreeCommand(optionsPage.getThreadSelection().getThreadIds(),
                                                                optionsPage.getAggregationLevel(),
                                                                optionsPage.getThreadStatus());
            FrontendFrame frame = (FrontendFrame)view.getSession();
            frame.getSessionControl().sendCommand(command);
            // The wait cursor and disabled options last until WizardResponseHandler restores them.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            optionsPage.setOptionsEnabled(false);
        }
    }

    @Override
    protected void buildPhases() {
        addStep(PAGE_OPTIONS, "Select graph options");
        addStep(PAGE_METHOD, "Select first node");
    }

    @Override
    protected int getWizardWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getWizardHeight() {
        return DIALOG_HEIGHT;
    }

    @Override
    protected int getSidebarWidth() {
        return SIDEBAR_WIDTH;
    }

    @Override
    protected void onShow() {
        super.onShow();
        WizardDialog dialog = getDialog();
        // The dialog is attached while shown and detached in onHidden.
        ViewWrapper.attachToActiveFrame(dialog);
        dialog.setBounds(dialog.computeBounds());

        FrontendUtil.enableHelp(getRootPane(), HELP_ID);
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        ViewWrapper.detachFromWindow(getDialog());
    }

    /**
     * The pages are added in step order: options, then node selection.
     */
    private void createPages() {
        optionsPage = new CallGraphOptionsPanel(this);
        nodePage = new NodeSelectionPage(this);

        addPanel(optionsPage);
        addPanel(nodePage);
    }

    public AllocationStats getResponse() {
        return response;
    }
}
