/*
 * Shows the CPU call tree: the view asks the session for call-tree data with an
 * ExtendedLoadRequest and shows the CallTreeMessage answer as a tree of InvocationTreeNode
 * objects. sendInvocationRequest remembers the request number and the expandAll flag.
 * responseReceived passes only the answer carrying that number on to handleInvocationData, which
 * refreshes the CPU toolbar, applies the thread filter and loads the tree. A node chosen as root
 * is kept in each CallTreeModel and carried across model rebuilds by beforeRefresh; starting a
 * recording clears it.
 */
package com.zendeno.frontend.hotspots;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.message.AllocationQuery;
import com.zendeno.core.comm.message.ExtendedLoadRequest;
import com.zendeno.core.comm.messages.CallTreeMessage;
import com.zendeno.core.model.CallTreeNode.NodeData;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.settings.CallTreeSettingsDialog;
import com.zendeno.frontend.settings.CpuCallTreeSettings;
import com.zendeno.frontend.settings.NodeViewSettingsDialog;
import com.zendeno.frontend.settings.PercentageSettings;
import com.zendeno.frontend.view.CpuSection;
import com.zendeno.frontend.view.ExportRequest.ExportFormat;
import com.zendeno.frontend.cpu2.ProfilerSession;
import com.zendeno.frontend.calltree.action.SetAsRootAction;
import com.zendeno.frontend.calltree.action.ShowAllAction;
import com.zendeno.frontend.ui.components.ImportContext;
import com.zendeno.frontend.detail.tree.BaseCellRenderer;
import com.zendeno.frontend.detail.tree.CallTreePanel;
import com.zendeno.frontend.detail.tree.MeasureTreeNode;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.view.detail.tree.NodeTreeModel;
import com.zendeno.frontend.view.detail.tree.NodeTreeView;
import com.zendeno.frontend.detail.tree.ThreadSelection;

import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class CallTreeView extends AbstractCallTreeView
{
    private static final String VIEW_KEY = "zendeno.views.cpu.invocation";

    private SetAsRootAction callTreeActions;
    private ShowAllAction statusPanel;

    /**
     * Is -1 until a request is sent and again after resetState, so late answers to older requests
     * are ignored.
     */
    private int pendingRequestId = -1;
    /**
     * Remembered from the last request and passed to updateTreeData when its answer arrives.
     */
    private boolean expandAll = false;

    public CallTreeView(CpuSection recorder)
    {
        super(recorder);
        setTitle("Call Tree");

        SessionController manager = getWindow().getMenuBarHolder();
        // Registers this view for CallTreeMessage answers, which arrive through responseReceived.
        manager.registerHandler(CallTreeMessage.class, this);
    }

    public String getSettingsKey()
    {
        return VIEW_KEY;
    }

    public void resetState()
    {
        super.resetState();
        pendingRequestId = -1;
    }

    public void onNodeSelected(DefaultMutableTreeNode lastPathComponent)
    {
        if (lastPathComponent instanceof MeasureTreeNode)
        {
            MeasureTreeNode treeNode = (MeasureTreeNode) lastPathComponent;
            // Selects by the node's text, as returned by toString.
            selectByName(treeNode.toString());
        }
    }

    public CpuCallTreeSettings getCpuSettings()
    {
        return getWindow().getSession().getCallTreeSettings();
    }

    public NodeStats createNode(NodeData nodeData, NodeTreeModel model)
    {
        return new InvocationTreeNode(nodeData, model);
    }

    public void onActivate()
    {
        super.onActivate();
        SessionController menuBarHolder = getWindow().getMenuBarHolder();
        // No load while the holder is inactive or frozen, nor while recording is paused unless the
        // record state is "enabled".
        if (!menuBarHolder.isActive() || menuBarHolder.isFrozen())
            return;
        if (getRecorder().isPaused() && !getRecordState().equals("enabled"))
            return;

        reloadData();
        sendInvocationRequest(false, false);
    }

    public boolean isRefreshable(String actionName)
    {
        // Only "threads" and "cpu" refreshes apply, and only while the view is showing, the
        // session is idle and recording is not paused.
        boolean allow = actionName.equals("threads") || actionName.equals("cpu");
        return allow && isShowing()
                && !getWindow().getSession().isBusy()
                && !getRecorder().isPaused();
    }

    /**
     * Synchronized with sendInvocationRequest so the request number and expandAll are read as a
     * pair.
     */
    public synchronized void responseReceived(ResponseEvent event)
    {
        MessagePayload result = event.getResponse();
        // While the session is busy, every answer of any type is dropped.
        if (getWindow().getSession().isBusy())
            return;

        if (result instanceof CallTreeMessage)
            handleInvocationData((CallTreeMessage) result);
        else
            super.responseReceived(event);
    }

    protected void loadEntireTree()
    {
        sendInvocationRequest(false, true);
    }

    public synchronized void sendInvocationRequest(boolean expandAll, boolean load0)
    {
        // Nothing is sent while isSearchReady is true or the holder is inactive; pendingRequestId
        // then keeps its previous value.
        if (isSearchReady() || !getWindow().getMenuBarHolder().isActive())
            return;

        CpuSection r = getRecorder();
        ProfilerSession controls = r.getControls();
        ThreadSelection threads = r.getSelection();

        // Expanding everything sends null in place of the selection tree; the last flag is forced
        // on in a headless environment.
        ExtendedLoadRequest ler = new ExtendedLoadRequest(
                true,
                controls.getAggregation(),
                threads.getThreadIds(),
                expandAll ? null : getSelectionTree(),
                getSelectedKeys(),
                controls.getLoadMode(),
                load0 || SwingUtils.isHeadless()
        );

        pendingRequestId = getWindow().getMenuBarHolder().sendLoadRequest(ler);
        this.expandAll = expandAll;
    }

    private void handleInvocationData(CallTreeMessage data)
    {
        // answers to superseded requests are dropped
        if (data.getSequence() != pendingRequestId)
            return;

        // The toolbar refresh is skipped when the answer reports a leaf.
        refreshIfNeeded(data.getTreeInfo().isLeaf());
        ThreadSelection threads = getRecorder().getSelection();
        applyFilter(threads);
        updateTreeData(data.getRoot(), expandAll, data.getNodes());
        markLoaded();
    }

    protected void onRecordingStarted()
    {
        super.onRecordingStarted();
        // Every view's model is cast to CallTreeModel and its chosen root cleared.
        for (NodeTreeView view : getTreePanel().getViews())
            ((CallTreeModel) view.getModel()).resetSelection();
    }

    public boolean loadSettings(Properties props, ExportFormat format)
    {
        if (!super.loadSettings(props, format))
            return false;

        // Requests fresh data, flushes pending messages and then expands the current tree.
        sendInvocationRequest(false, false);
        getWindow().getMenuBarHolder().flush();
        expandAll(getTreePanel().getCurrentView().getTree());
        return true;
    }

    protected void createColumns()
    {
        super.createColumns();
        callTreeActions = new SetAsRootAction();
        statusPanel = new ShowAllAction();
    }

    public String getName()
    {
        return "CallTree";
    }

    protected void addComponents(ImportContext group)
    {
        super.addComponents(group);
        group.addActionLast(callTreeActions, ImportContext.GROUP_MID);
        group.addActionLast(statusPanel, ImportContext.GROUP_MID);
        group.addSpacerLast(ImportContext.GROUP_MID);
    }

    protected SetAsRootAction getActions()
    {
        return callTreeActions;
    }

    protected ShowAllAction getStatusPanel()
    {
        return statusPanel;
    }

    protected TreeCellRenderer createCellRenderer()
    {
        return new CallTreeStatusPanel(CallTreeView.this);
    }

    protected BaseCellRenderer createHeader()
    {
        return new CallTreeActions(this);
    }

    protected boolean isSummaryMode()
    {
        return false;
    }

    protected synchronized int getNodeValue(NodeStats node, int metric)
    {
        TreePath parentPath = getNodePath(node, getSelectedPath());
        AllocationQuery query = new AllocationQuery(parentPath, metric);
        // Returns the number sendQuery hands back for the query.
        int request = getWindow().getMenuBarHolder().sendQuery(query);
        return request;
    }

    protected void beforeRefresh(NodeTreeModel treeModel)
    {
        CallTreeModel model = (CallTreeModel) treeModel;
        CallTreeModel oldModel = (CallTreeModel) getTreePanel().getCurrentView().getModel();
        TreePath selectedPath = oldModel.getSelectedPath();
        if (selectedPath != null)
        {
            // carry the selected root over into the new model
            TreePath newPath = getExpansionState().mapPath(selectedPath, model);
            // Resolves each mapped node below the root, which is index 0, before the last one
            // becomes the new chosen node.
            for (int i = 1; i < newPath.getPathCount(); i++)
                ((NodeStats) newPath.getPathComponent(i)).resolve();
            model.setSelectedNode((NodeStats) newPath.getLastPathComponent());
        }
    }

    protected TreePath getSelectedPath()
    {
        CallTreeModel treeModel = (CallTreeModel) getTreePanel().getCurrentView().getModel();
        TreePath selectedPath = treeModel.getSelectedPath();
        if (selectedPath == null)
            return null;
        // The path above the chosen root: for root/a/b with b chosen, this is root/a; null when no
        // root is chosen.
        return selectedPath.getParentPath();
    }

    protected boolean isRetainState()
    {
        // Retained state and the threshold both follow the percentage-threshold settings.
        return getCpuSettings().isUsePercentageThreshold();
    }

    protected float getThreshold()
    {
        return getCpuSettings().getPercentageThreshold();
    }

    public PercentageSettings createDataSource()
    {
        return getCpuSettings();
    }

    protected NodeViewSettingsDialog createCpuDataProvider()
    {
        return new CallTreeSettingsDialog(getWindow());
    }

    protected CallTreePanel createTreePanel()
    {
        return new HotSpotBacktraceTree(this);
    }
}
