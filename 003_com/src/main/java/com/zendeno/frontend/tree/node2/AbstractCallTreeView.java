/*
 * Base class for call tree views. It wires a node action bar and a ThreadActions controller into
 * the view lifecycle. Refresh, filter changes and settings loads all become calls of the abstract
 * requestTree, and paged node data requests go to the abstract requestSamples. The lifecycle order
 * matters: initComponents creates the action set, initLayout creates the controller,
 * createSubComponents attaches it and onActivate initializes it. Until then, getController and
 * getTreeAction return null. Both the node formatter and the adapter are resolved through the
 * superclass adapter cast to CallTreeAdapter.
 */
package com.zendeno.frontend.tree.node2;

import com.welneria.framework.gui.layout.PanelBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.config.filter.PackageFilter;
import com.zendeno.config.view.ConfigModel;
import com.zendeno.config.view.ProfileSettings;
import com.zendeno.config.view.format.TimeFormat;
import com.zendeno.core.comm.reply.NodeDataReply;
import com.zendeno.core.comm.request.NodeDataRequest;
import com.zendeno.core.tree.CallTreeNode;
import com.zendeno.core.tree.SelectedNode;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.common.view.NodeSelection;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.export.ViewMode;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.PayloadNode;
import com.zendeno.frontend.heapwalker.model.HeapWalkerModel;
import com.zendeno.frontend.views.AnalysisContext;
import com.zendeno.frontend.views.calltree.backtrace.actions.BacktraceAction;
import com.zendeno.frontend.views.calltree.model.FilterColumns;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.views.calltree.model.NodeColumns;
import com.zendeno.frontend.views.calltree.model.NodeFormatter;
import com.zendeno.frontend.calltree.NodeValue;
import com.zendeno.frontend.views.calltree.model.TreeQuery;
import com.zendeno.frontend.views.calltree.model.TreeViewNode;
import com.zendeno.frontend.calltree.TreeViewState;
import com.zendeno.frontend.views.calltree.model.actions.NodeActionSet;
import com.zendeno.frontend.views.calltree.model.state.TreeState;
import com.zendeno.frontend.views.calltree.notice.NoticeSource;
import com.zendeno.frontend.views.calltree.threadview.NodeAdapter;
import com.zendeno.frontend.views.calltree.threadview.ThreadActions;
import com.zendeno.frontend.threadview.ThreadDataView;
import com.zendeno.frontend.view.profiling.nodevalues.AbstractCallNodeValue;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * A common base class for views that contain a call tree.
 */
public abstract class AbstractCallTreeView extends ThreadDataView implements NodeValue
{
    /**
     * Created in initComponents; disableAction and the leading panel use it and require that it
     * exists.
     */
    private NodeActionSet treeAction;
    /**
     * Created in initLayout, attached to this view in createSubComponents and initialized in
     * onActivate.
     */
    private ThreadActions controller;

    public AbstractCallTreeView(AnalysisContext context)
    {
        super(context);
    }

    protected ThreadActions getController()
    {
        return controller;
    }

    @Override
    public void disableAction()
    {
        super.disableAction();
        treeAction.setEnabled(false);
    }

    @Override
    public void selectNode(DefaultMutableTreeNode node)
    {
        // Only PayloadNode selections are forwarded to the tree actions; other nodes are ignored.
        if (node instanceof PayloadNode)
        {
            getTreeActions().select(node);
        }
    }

    @Override
    public ProfileSettings getProfileSettings()
    {
        return getSettingsHolder().getSettings();
    }

    @Override
    public void onActivate()
    {
        super.onActivate();
        controller.initialize();
    }

    @Override
    protected void refreshAll()
    {
        refreshTree(false, true);
    }

    /**
     * Synchronized on the view, so refreshes and requestData calls never run at the same time.
     */
    public synchronized void refreshTree(boolean expand, boolean reload)
    {
        // While a search runs, without a license, or while busy, the refresh is dropped rather
        // than queued.
        if (isSearchRunning() || !((FrontendSession)getSession()).getLicense().isLicensed() || isBusy())
        {
            return;
        }

        // Expanding passes no root, so the whole tree is requested; otherwise the selected graph
        // is the root. State is restored only when neither reload nor expand is set. For example,
        // refreshAll passes (false, true), which keeps the selected root and restores no state.
        requestTree(reload, expand ? null : getSelectedGraph(), getSelectedPathNodes(), null, !reload && !expand);
    }

    @Override
    public void updateHeader()
    {
        // Fills a fresh query with the selected nodes, the current filter state and the class
        // filter name.
        TreeQuery query = createQuery();
        query.setNodes(getNodes());
        query.setState(getStateHolder().getFilterState());
        query.setClassFilter(getClassFilterName());
    }

    private String getClassFilterName()
    {
        // A class filter name applies only in CLASSES mode; any other mode, or no table source,
        // gives an empty name.
        TableModelSource source = getTableModelSource();
        if (source == null || source.getMode() != ViewMode.CLASSES)
        {
            return "";
        }
        return source.getFilterName();
    }

    @Override
    public List<SelectedNode> getNodes()
    {
        return getSelectedNodes();
    }


    @Override
    public TreeState getFilterRoot()
    {
        return getStateHolder().getFilterState();
    }

    /**
     * Parameters in order: whether to reload, the root to show (null for the full tree), the
     * backtrace path nodes, the nodes to select, and whether to restore the previous tree state.
     */
    protected abstract void requestTree(boolean reload, CallTreeNode treeRoot, List<CallTreeNode> backtracesNode, List<SelectedNode> selection, boolean restoreState);

    protected abstract void requestSamples(NodeDataRequest request, Consumer<NodeDataReply> consumer);

    @Override
    protected void onRecordStarted()
    {
        super.onRecordStarted();
        // Every view state model is cleared when a recording starts, so that data from before the
        // recording is not shown.
        for (TreeViewState state : getViewStates().getAll())
        {
            state.getModel().clear();
        }
    }

    @Override
    public boolean loadSettings(Properties props, PackageFilter packageFilter)
    {
        // The loading flag is set while the superclass reads the properties. On success it is
        // cleared, the tree is refreshed with reload, and reloadTree is called.
        setLoading(true);

        if (!super.loadSettings(props, packageFilter))
        {
            return false;
        }

        setLoading(false);

        refreshTree(false, true);
        reloadTree();
        return true;
    }

    @Override
    public NodeSelection selectionOf(DefaultMutableTreeNode node)
    {
        return findPayload(node);
    }

    @Override
    protected AbstractCallNodeValue createModel(TreeViewNode node)
    {
        // The profile settings scale is cast to TimeFormat, so any other scale type fails with
        // ClassCastException.
        return new CallNodeValue(node, this, (TimeFormat)getProfileSettings().getScale());
    }

    @Override
    protected void addExtraColumns(List<ColumnSpec> columns)
    {
        super.addExtraColumns(columns);
        // Node columns and filter-state columns come after the superclass columns.
        NodeColumns.addColumns(columns, getNodes(), getQuery());
        FilterColumns.addColumns(columns, getStateHolder().getFilterState());
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        treeAction = new NodeActionSet();
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();
        controller = createController();
    }

    protected ThreadActions createController()
    {
        return new ThreadActions((FrontendSession)getSession());
    }

    @Override
    protected void createSubComponents()
    {
        super.createSubComponents();
        controller.attach(this);
    }

    @Override
    protected void addPanels(PanelBuilder panel)
    {
        super.addPanels(panel);

        NoticeSource notice = getNoticeSource();
        // The notice, when there is one, goes at noticePosition followed by a gap; the toolbar
        // also shows it at the trailing end.
        if (notice != null)
        {
            panel.add(notice, noticePosition);
            panel.addGap(noticePosition);
        }
    }

    @Override
    protected void addLeadingPanels(PanelBuilder panel)
    {
        // The action set is added before the superclass leading panels so that it comes first.
        panel.add(treeAction, PanelBuilder.LEADING);

        super.addLeadingPanels(panel);
    }

    @Override
    protected void buildToolbar(ToolBarBuilder bar)
    {
        super.buildToolbar(bar);
        NoticeSource notice = getNoticeSource();
        if (notice != null)
        {
            bar.add(notice, ToolBarBuilder.TRAILING);
            bar.addSeparator(ToolBarBuilder.TRAILING);
        }
    }

    @Override
    public NodeActionSet getTreeAction()
    {
        return treeAction;
    }

    @Override
    public ViewComponent.Factory<HeapWalkerModel> createFactory()
    {
        // Each call of the factory creates a new HeapWalkerModel for the session.
        return () -> new HeapWalkerModel((FrontendSession)getSession());
    }

    @Override
    protected NodeMenuBuilder createColumnSorter()
    {
        return new NodeColumnSorter(this);
    }

    @Override
    public TreeCellRenderer getCellRenderer2()
    {
        return new NodeCellRenderer(this);
    }

    @Override
    public boolean hasExtraToolbar()
    {
        return false;
    }

    @Override
    public NodeValue asTreeHost()
    {
        return this;
    }

    @Override
    protected boolean isDetailsEnabled()
    {
        return true;
    }


    @Override
    protected synchronized void requestData(TreeViewNode node, int index, int count, Consumer<NodeDataReply> consumer)
    {
        // Builds a request from the node's path, the number of entries wanted and the start index;
        // requestSamples delivers the reply to the consumer.
        requestSamples(new NodeDataRequest(buildPath(node), count, index), consumer);
    }

    @Override
    protected void onSelectionChanged(MethodTreeModel model)
    {
        super.onSelectionChanged(model);
    }

    @Override
    protected boolean isPercentVisible()
    {
        return getProfileSettings().isPercentVisible();
    }

    @Override
    protected float getThreshold()
    {
        return getProfileSettings().getThreshold();
    }

    @Override
    protected boolean isCached()
    {
        return true;
    }

    @Override
    protected NodeAdapter createAdapter()
    {
        return new CallTreeAdapter(this);
    }

    public CallTreeAdapter getCallTreeAdapter()
    {
        // The cast relies on createAdapter having produced a CallTreeAdapter; an overriding
        // adapter of another type fails here.
        return (CallTreeAdapter)super.getAdapter();
    }

    @Override
    protected void onFilterChanged(NodeFormatter formatter)
    {
        super.onFilterChanged(formatter);
        // After the superclass handles the change, the tree is requested with the filter node as
        // root, with no backtraces or selection and without restoring state.
        requestTree(false, formatter.getFilterNode(), null, null, false);
    }

    @Override
    protected boolean isSelectable2()
    {
        return true;
    }

    @Override
    protected boolean isEditable()
    {
        return false;
    }

    @Override
    public void addActionItems(List<BacktraceAction> items)
    {
        addBacktraceActions(items);
    }

    @Override
    public NodeAdapter getAdapter()
    {
        return getCallTreeAdapter();
    }

    @Override
    public ConfigModel getConfigModel()
    {
        return getProfileSettings();
    }

    @Override
    public NodeFormatter getNodeFormatter()
    {
        return getCallTreeAdapter();
    }

    @Override
    protected NodeFormatter createFormatter()
    {
        // Each call returns a new adapter from createAdapter.
        return createAdapter();
    }
}
