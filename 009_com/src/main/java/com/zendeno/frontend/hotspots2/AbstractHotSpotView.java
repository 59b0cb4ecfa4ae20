/*
 * Shows a probe's hot spots as a tree table inside a ProbePanel, which supplies the detail
 * request, profile model, view panel and reset action that many methods delegate to. Incoming
 * entries pass through buildHotSpotTree. It drops entries with a null key, entries excluded by the
 * name filter, and consolidated keys unless the system property is set. Each remaining hot spot
 * gets a detail tree of direct and deferred operation groups plus a remainder node, and the result
 * goes to setRootNode. The hasPositiveValues field, set on each partially timed build, later
 * steers column visibility, showsTimes and the sort column. Filter changes rebuild the name
 * matchers used during that build, and top-level selections drive the tracking actions.
 */
package com.zendeno.frontend.hotspots2;

import com.welneria.framework.gui.InfoComponent;
import com.welneria.framework.gui.containers.ComponentContainer;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.util.PatternUtil;
import com.zendeno.agent.probe.HotSpotKey;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.params.RecordingMode;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.comm.replies.Reply;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.HotSpotEntry;
import com.zendeno.core.heap.HotSpotOperations;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.SyntheticNodeType;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.support.export.ExportFormat;
import com.zendeno.frontend.support.export.TreeExportFormat;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.ui.stacktrace.ExportSupport;
import com.zendeno.frontend.ui.stacktrace.FilterType;
import com.zendeno.frontend.ui.stacktrace.ViewOptions;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.ui.stacktrace.settings.ViewSettings;
import com.zendeno.frontend.ui.stacktrace.tree.ContextMenuProvider;
import com.zendeno.frontend.ui.stacktrace.tree.HotSpotRootNode;
import com.zendeno.frontend.ui.stacktrace.tree.Icons;
import com.zendeno.frontend.ui.stacktrace.tree.TreeTable;
import com.zendeno.frontend.views.calltree.HotSpotViewOptions;
import com.zendeno.frontend.analysis.actions.ActionNode;
import com.zendeno.frontend.analysis.actions.CallTreeView;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ViewActionOptions;
import com.zendeno.frontend.views.calltree.extensions.ViewExtension;
import com.zendeno.frontend.hotspots.HotSpotView;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.views.calltree.node.CallTreeViewNode;
import com.zendeno.frontend.views.calltree.node.DefaultExpansionPolicy;
import com.zendeno.frontend.views.calltree.node.ExpansionPolicy;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.calltree.node.SpecialNode;
import com.zendeno.frontend.views.calltree.node.ViewControls;
import com.zendeno.frontend.views.calltree.node.ViewControlsListener;
import com.zendeno.frontend.tree.actions.ResetCallTreeRootAction;
import com.zendeno.frontend.probe.DetailRequest;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.views.probe.descriptors.LinkedViewDescriptor;
import com.zendeno.frontend.views.probe.linked.LinkedProbeView;
import com.zendeno.frontend.views.probe.tracking.TrackingSource;
import com.zendeno.frontend.views.probe.tracking.actions.TrackerAction;
import com.zendeno.frontend.views.probe.tracking.actions.TrackerActionGroup;
import com.zendeno.shared.model.CellValue;
import com.zendeno.shared.model.DefaultCellValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class AbstractHotSpotView extends HotSpotView implements ExportSupport, ViewControlsListener, TrackingSource {
    /**
     * Attribute map attached to every synthetic group node holding direct operations; the same
     * instance is shared by all of them.
     */
    private static final Map<String, String> directAttributes = createAttributes("direct");
    private static final Map<String, String> deferredAttributes = createAttributes("deferred");
    // Consolidated hot spots are only shown when this system property is set
    private static final boolean consolidationEnabled = Boolean.getBoolean("zendeno.showProbeHotspotConsolidation");
    /**
     * Name matchers built by updateClassFilter; null until the first filter change and whenever
     * the filter type is CLASSES, in which case isExcludedByFilter excludes nothing.
     */
    private Matcher[] filterMatchers;
    private ProbePanel context;
    /**
     * Times and counts tracking menu; stays null when the probe cannot track hot spots, and every
     * use checks for that.
     */
    private TrackerActionGroup hotSpotAction;
    /**
     * Whether the last partially timed build had a top-level hot spot with a value above zero;
     * null until such a build with at least one hot spot, which keeps showsTimes and
     * getSortColumnIndex on their defaults.
     */
    private Boolean hasPositiveValues = null;

    /**
     * Builds a one-entry map whose "operationType" value is the given kind, e.g.
     * {operationType=direct}.
     */
    private static Map<String, String> createAttributes(String operationType) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("operationType", operationType);
        return attributes;
    }

    /**
     * Keeps the panel, which later supplies the detail request, view panel, profile model and
     * reset action used throughout.
     */
    public AbstractHotSpotView(ProbePanel context) {
        super(context.getSession());
        this.context = context;
        this.setTitle(ProbeMessages.getString("probe.hot.spots.view.title"));
    }

    public ProbePanel getProbePanel() {
        return this.context;
    }

    @Override
    public boolean canCompare() {
        return false;
    }

    @Override
    protected ViewPanel getViewPanel() {
        return this.context.getViewPanel();
    }

    public TrackerActionGroup getHotSpotAction() {
        return this.hotSpotAction;
    }

    @Override
    protected ViewControls getViewControls() {
        return this.context.getViewPanel().getViewControls();
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new HotSpotTreeCellRenderer(this);
    }

    @Override
    protected boolean acceptsProperties(Properties properties) {
        return true;
    }

    @Override
    protected ViewSettings getViewSettings() {
        return this.getViewControls().getViewSettings();
    }

    @Override
    protected ViewExtension createExtension() {
        return null;
    }

    @Override
    public boolean supportsExtension() {
        return false;
    }

    @Override
    public ResetCallTreeRootAction getResetRootAction() {
        return this.context.getResetRootAction();
    }

    @Override
    public ProfileModel getProfileModel() {
        return this.context.getProfileModel();
    }

    @Override
    public DefaultCellValue getThreadCellValue() {
        return this.getModelContext().getThreadCellValue();
    }

    /**
     * Saves tree expansion before the superclass reload and restores it afterwards, so open nodes
     * stay open across the reload.
     */
    @Override
    public void reload() {
        this.storeExpansion();
        super.reload();
        this.restoreExpansion();
    }

    /**
     * A feature is offered only when the superclass supports it and the probe panel currently
     * reports itself available.
     */
    @Override
    public boolean supportsFeature(String feature) {
        return super.supportsFeature(feature) && this.context.isAvailable();
    }

    /**
     * The tracking group is built only when the probe descriptor lists HOTSPOT among trackable
     * objects, and starts disabled when the tracking controller is read-only; selectionChanged
     * later enables it per selection.
     */
    @Override
    protected void createActions() {
        super.createActions();
        if (this.getDetailRequest().getProbeDescriptor().getTrackableObjects().contains(ProbeObjectType.HOTSPOT)) {
            ArrayList trackerActions = new ArrayList();
            trackerActions.add(new TrackerAction(this.context, this, ProbeValueType.TIMES, ProbeMessages.getString("hot.spot.times.tracker.action")));
            trackerActions.add(new TrackerAction(this.context, this, ProbeValueType.COUNT, ProbeMessages.getString("hot.spot.counts.tracker.action")));
            this.hotSpotAction = new TrackerActionGroup(trackerActions, this.getViewName());
            this.hotSpotAction.setEnabled(!((FrontendFrame)this.getFrame()).getTrackingController().isReadOnly());
        }

    }

    /**
     * Ties the options model to this probe id and registers this view for view control events, so
     * control changes reach it only after initialize has run.
     */
    @Override
    protected void initialize() {
        super.initialize();
        this.getOptionsModel().setProbeId(this.getProbeId());
        this.getViewControls().addListener(this);
    }

    /**
     * Thread status is reported only while times are shown and a single thread state, not all of
     * them, is selected.
     */
    @Override
    public boolean hasThreadStatus() {
        return this.showsTimes() && !this.getViewState().isAllThreadStates();
    }

    /**
     * When the view state asks for all thread states, the default kind (ALL) replaces the
     * superclass choice.
     */
    @Override
    public CallTreeScope getThreadStateKind() {
        return (CallTreeScope)(this.getViewState().isAllThreadStates() ? this.getDefaultThreadStateKind() : super.getThreadStateKind());
    }

    @Override
    protected void updateControls() {
        super.updateControls();
        this.updateColumns();
    }

    /**
     * The tracking submenu is added only when it exists, with its order set just after normal
     * priority.
     */
    @Override
    protected void buildPopupMenu(MenuBuilder menuBuilder) {
        super.buildPopupMenu(menuBuilder);
        if (this.hotSpotAction != null) {
            menuBuilder.addItem(this.hotSpotAction.createMenu(), MenuBuilder.DEFAULT_GROUP);
            menuBuilder.setOrder(MenuBuilder.PRIORITY_NORMAL + 1);
        }

    }

    @Override
    protected void buildToolBar(ToolBarBuilder toolBarBuilder) {
        super.buildToolBar(toolBarBuilder);
        if (this.hotSpotAction != null) {
            toolBarBuilder.addAction(this.hotSpotAction, ToolBarBuilder.PRIORITY_NORMAL);
        }

    }

    /**
     * Hot spot roots must not be expanded this way, since their children arrive through
     * loadNodeRange; any other node is left unchanged.
     */
    @Override
    public void expandNode(CallTreeViewNode node, CallTreeNode data) {
        if (node.getData() instanceof HotSpotRootNode) {
            throw new IllegalStateException();
        }
    }

    @Override
    protected boolean isHotSpotView() {
        return true;
    }

    protected String getProbeKey() {
        return this.getDetailRequest().getProbeKey();
    }

    protected int getProbeId() {
        return this.getDetailRequest().getProbeId();
    }

    /**
     * Starts an options update and builds the root from the entries. For partially timed probes
     * with at least one hot spot, it then decides from the top-level values whether the value
     * columns show. Columns are toggled when no hot spot is positive or when positivity changed
     * since the last build; e.g. a first build with all values 0 hides them, and a later build
     * with one value of 5 shows them again. Finally the root is installed with the given refresh
     * mode.
     */
    public void buildHotSpotTree(Collection<HotSpotEntry> hotSpots, boolean fullRefresh) {
        this.getOptionsModel().beginUpdate();
        CallTreeNode root = this.createRootNode(hotSpots);
        if (this.isPartiallyTimed() && root.getChildCount() > 0) {
            boolean positive = this.hasPositiveValue(root);
            if (!positive || this.hasPositiveValues != null && this.hasPositiveValues != positive) {
                TreeTable treeTable = this.getTreeTable();
                TableColumn column = this.getSecondaryValueColumn();
                treeTable.setColumnVisible(this.getValueColumn(), positive, 1);
                if (column != null) {
                    treeTable.setColumnVisible(column, positive, 2);
                }

                this.applyColumnVisibility(treeTable, positive);
            }

            // Recorded even when no columns were toggled, so the next build compares against this
            // one and showsTimes and sorting follow it.
            this.hasPositiveValues = positive;
        }

        super.setRootNode(root, fullRefresh, null);
    }

    private TreeTable getTreeTable() {
        return (TreeTable)this.getTreeContainer().getTreeHolder().getTree();
    }

    /**
     * True as soon as one direct child has a value above zero; grandchildren are not inspected,
     * and a node without children gives false.
     */
    private boolean hasPositiveValue(CallTreeNode node) {
        for (Tree tree : node) {
            if (tree instanceof CallTreeNode child && child.getValue() > 0L) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canExpand(CallTreeViewNode node) {
        return true;
    }

    /**
     * Collects accepted hot spots under a fresh zero-valued root and sets the view total to the
     * sum of their getTotal values, so skipped entries do not count; e.g. totals 300 and 200 with
     * the second filtered out give 300.
     */
    private CallTreeNode createRootNode(Collection<HotSpotEntry> hotSpots) {
        CallTreeNode root = new CallTreeNode(0L, (short)0);
        long total = 0L;
        for (HotSpotEntry hotSpot : hotSpots) {
            HotSpotKey key = hotSpot.getHotSpotKey();
            if (key != null && (consolidationEnabled || key != HotSpotKey.CONSOLIDATED) && !this.isExcludedByFilter(key)) {
                total += hotSpot.getTotal();
                CallTreeNode details = this.createDetailNode(hotSpot);
                // Without recorded operations an empty detail tree is used; a placeholder child is
                // added only when call trees are recorded under full instrumentation or
                // instrumentation recording mode, so such hot spots still get a child node.
                if (details == null) {
                    details = new CallTreeNode(0L, (short)0);
                    if (this.isRecordingCallTrees() && (((FrontendFrame)this.getFrame()).getSessionConf().isFullInstrumentation() || ((FrontendFrame)this.getFrame()).getSessionConf().getRecordingMode() == RecordingMode.INSTRUMENTATION)) {
                        details.addChild(new CallTreeNode.PlaceholderNode());
                    }
                }

                // Each hot spot node stores the thread state code in effect at build time.
                HotSpotRootNode hotSpotNode = new HotSpotRootNode(hotSpot, key, this.getThreadStateKind().getCode());
                hotSpotNode.setDetailTree(details);
                root.addChild(hotSpotNode);
            }
        }

        this.setTotalValue(total);
        return root;
    }

    protected boolean isRecordingCallTrees() {
        return this.getDetailRequest().isRecordingCallTrees();
    }

    /**
     * Returns false when there are no filter patterns, no matchers (CLASSES filter type or not yet
     * built), or no key name. Otherwise the result equals the name match when the filter setting
     * is inclusive, and its negation when it is not.
     */
    private boolean isExcludedByFilter(HotSpotKey key) {
        if (!this.getOptionsModel().getFilterPatterns().isEmpty()) {
            boolean inclusive = this.getOptionsModel().getFilterSettings().isInclusive();
            if (this.filterMatchers != null && key != null && key.getName() != null) {
                boolean matches = PatternUtil.matchesAny(key.getName(), this.filterMatchers);
                return inclusive ? matches : !matches;
            }
        }

        return false;
    }

    /**
     * Returns null when the entry has no operations. For probes with deferred operations, direct
     * and deferred operations are wrapped in separately labelled group nodes under a new node,
     * each group only when it has children, and the remainder node goes beside them. Otherwise the
     * direct operations node itself is returned, with the remainder appended to it.
     */
    private CallTreeNode createDetailNode(HotSpotEntry hotSpot) {
        HotSpotOperations operations = hotSpot.getOperations();
        if (operations != null) {
            DetailRequest request = this.getDetailRequest();
            ProbeDescriptor descriptor = request.getProbeDescriptor();
            if (descriptor.isDeferredOperations()) {
                CallTreeNode details = new CallTreeNode(0L, (short)0);
                CallTreeNode direct = operations.getDirectOperations();
                if (direct.getChildCount() > 0) {
                    this.addOperationGroup(details, direct, SyntheticNodeType.DIRECT_OPERATIONS.getLabel(), Icons.DIRECT_OPERATIONS, request.getDirectOperationsDescription(), directAttributes);
                }

                CallTreeNode deferred = operations.getDeferredOperations();
                if (deferred != null && deferred.getChildCount() > 0) {
                    // Async probes label the deferred group as async operations, keeping the
                    // deferred icon and description.
                    this.addOperationGroup(details, deferred, (descriptor.isAsync() ? SyntheticNodeType.ASYNC_OPERATIONS : SyntheticNodeType.DEFERRED_OPERATIONS).getLabel(), Icons.DEFERRED_OPERATIONS, request.getDeferredOperationsDescription(true), deferredAttributes);
                }

                this.addRemainderNode(hotSpot, direct, deferred, details);
                return details;
            } else {
                CallTreeNode direct = operations.getDirectOperations();
                // The target is the direct node itself, so the remainder is appended only after
                // its children have been summed and is not part of that sum.
                this.addRemainderNode(hotSpot, direct, null, direct);
                return direct;
            }
        } else {
            return null;
        }
    }

    /**
     * Adds each operation under a new group node while adding its value and invocation count to
     * the group, so the group carries their totals; e.g. children of 40 ms/2 calls and 60 ms/3
     * calls give a group of 100 ms and 5 calls.
     */
    private void addOperationGroup(CallTreeNode parent, CallTreeNode operations, String label, Icon icon, String description, Map<String, String> attributes) {
        SpecialNode groupNode = new SpecialNode(label, icon, description, attributes);
        Iterator iterator = operations.childIterator();

        while(iterator.hasNext()) {
            CallTreeNode child = (CallTreeNode)iterator.next();
            groupNode.addValues(child.getValue(), child.getInvocationCount());
            groupNode.addChild(child);
        }

        parent.addChild(groupNode);
    }

    // Adds a node for the part of the hot spot that is not covered by the recorded operations
    private void addRemainderNode(HotSpotEntry hotSpot, CallTreeNode direct, CallTreeNode deferred, CallTreeNode target) {
        int count = 0;
        long value = 0L;
        Iterator iterator = direct.childIterator();

        while(iterator.hasNext()) {
            CallTreeNode child = (CallTreeNode)iterator.next();
            count += child.getInvocationCount();
            value += child.getValue();
        }

        if (deferred != null) {
            Iterator deferredIterator = deferred.childIterator();

            while(deferredIterator.hasNext()) {
                CallTreeNode child = (CallTreeNode)deferredIterator.next();
                count += child.getInvocationCount();
                value += child.getValue();
            }
        }

        // The remainder is the hot spot count and value minus the sums over the direct and
        // deferred children; e.g. count 10 and value 500 against children totalling 7 and 450 give
        // a remainder of 3 and 50. Nothing is added when neither difference is positive, and the
        // node carries the connection clock's current time.
        int remainingCount = hotSpot.getCount() - count;
        long remainingValue = hotSpot.getValue() - value;
        if (remainingCount > 0 || remainingValue > 0L) {
            target.addChild(new RemainderHotSpotNode(remainingValue, remainingCount, ((FrontendFrame)this.getFrame()).getConnection().getClock().now()));
        }

    }

    @Override
    public ViewPanel.ViewModelSource<? extends ExportFormat> getExportSource() {
        // A fresh tree export format is created on each request, using whether times are shown at
        // that moment.
        return () -> {
            return new TreeExportFormat((FrontendFrame)this.getFrame(), this.showsTimes());
        };
    }

    /**
     * Top-level hot spot nodes go through updateNodeRange, which subclasses override to fetch data
     * first; all other nodes expand the requested child range directly. The consumer is not used
     * here.
     */
    @Override
    protected synchronized void loadNodeRange(CallTreeViewNode node, int from, int to, Consumer<Reply> consumer) {
        if (node.getData() instanceof HotSpotRootNode) {
            this.updateNodeRange(node, from, to);
        } else {
            this.expandNodeRange(node, from, to);
        }

    }

    protected void updateNodeRange(final CallTreeViewNode node, final int from, final int to) {
        this.expandNodeRange(node, from, to);
    }

    @Override
    public CallTreeViewNode createViewNode(CallTreeNode data, CallTreeModel model) {
        return new HotSpotTreeNode(data, model);
    }

    @Override
    public void addActionItems(List<ItemDescriptor> items) {
        // Panel-level action items are added before those of the superclass.
        this.context.getViewPanel().addActionItems(items);
        super.addActionItems(items);
    }

    /**
     * Also returned by createViewOptions, which is why getOptionsModel can cast the superclass
     * view options to this type.
     */
    protected HotSpotViewOptions createOptionsModel() {
        return new HotSpotViewOptions((FrontendFrame)this.getFrame(), false, true);
    }

    @Override
    protected ComponentContainer getContainer() {
        return this.context.getViewPanel();
    }

    public HotSpotViewOptions getOptionsModel() {
        return (HotSpotViewOptions)super.getViewOptions();
    }

    @Override
    protected InfoComponent createInfoComponent() {
        return this.getDetailRequest().createInfoComponent(this.context.getViewPanel());
    }

    /**
     * Both steps always run; only their order changes. While this view is showing, the linked view
     * is refreshed first and then the matchers are rebuilt and the filter applied. While hidden,
     * the matchers are rebuilt first and the linked view is refreshed afterwards.
     */
    @Override
    public void applyFilter() {
        if (this.isShowing()) {
            this.refreshLinkedView();
            this.updateClassFilter();
        } else {
            this.updateClassFilter();
            this.refreshLinkedView();
        }

    }

    /**
     * A CLASSES filter type clears the matchers so hot spot names are not filtered here; any other
     * type compiles the option patterns into matchers. The superclass filter is applied only while
     * this view is showing.
     */
    private void updateClassFilter() {
        if (this.getOptionsModel().getFilterSettings().getFilterType() == FilterType.CLASSES) {
            this.filterMatchers = null;
        } else {
            this.filterMatchers = PatternUtil.createMatchers(this.getOptionsModel().getFilterPatterns(), this.getOptionsModel().getFilterSettings(), false, true, false);
        }

        if (this.isShowing()) {
            super.applyFilter();
        }

    }

    private void refreshLinkedView() {
        // The linked probe view is refreshed only when the panel has one and it is currently
        // showing.
        if (this.context.hasView(LinkedViewDescriptor.class)) {
            LinkedProbeView linkedView = (LinkedProbeView)this.context.getView(LinkedViewDescriptor.class);
            if (linkedView != null && linkedView.isShowing()) {
                linkedView.refreshView();
            }
        }

    }

    @Override
    protected String getNestedViewKey() {
        return "nestedView";
    }

    @Override
    protected ContextMenuProvider createContextMenuProvider() {
        return new HotSpotViewAdapter(this);
    }

    @Override
    public void selectionChanged(boolean adjusting, JTree tree) {
        super.selectionChanged(adjusting, tree);
        // While tracking is writable, the tracking actions are enabled only for selections made
        // entirely of top-level hot spots; when read-only, their state stays as createActions left
        // it.
        if (tree != null && !((FrontendFrame)this.getFrame()).getTrackingController().isReadOnly()) {
            TreePath[] selectionPaths = tree.getSelectionPaths();
            if (this.hotSpotAction != null) {
                this.hotSpotAction.setEnabled(this.isHotSpotSelection(selectionPaths));
            }
        }

    }

    // Only top-level hot spot nodes can be tracked
    private boolean isHotSpotSelection(TreePath[] paths) {
        if (paths != null && paths.length != 0) {
            for (TreePath path : paths) {
                if (path.getPath().length != 2) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected DefaultExpansionPolicy createExpansionPolicy() {
        // Default expansion opens up to four levels.
        return new DefaultExpansionPolicy(this) {
            @Override
            protected int getExpandDepth() {
                return 4;
            }
        };
    }

    @Override
    public boolean showsCallTrees() {
        return this.getDetailRequest().isRecordingCallTrees();
    }

    public String getViewName() {
        return "hot spots";
    }

    /**
     * Returns null without a selection. Otherwise it collects the tracking keys of selected
     * top-level hot spots, skipping deeper nodes and nodes without a key, so the key array can be
     * empty.
     */
    @Override
    public TrackingInfo getTrackingInfo(ProbeValueType type) {
        TreePath[] selectionPaths = this.getTreeContainer().getTreeHolder().getTree().getSelectionPaths();
        if (selectionPaths == null) {
            return null;
        } else {
            ArrayList hotSpotKeys = new ArrayList();

            for (TreePath path : selectionPaths) {
                if (path.getPath().length == 2) {
                    HotSpotTreeNode node = (HotSpotTreeNode)path.getLastPathComponent();
                    String trackingKey = node.getTrackingKey();
                    if (trackingKey != null) {
                        hotSpotKeys.add(trackingKey);
                    }
                }
            }

            return new TrackingInfo((String[])hotSpotKeys.toArray(new String[0]), ProbeObjectType.HOTSPOT, type);
        }
    }

    @Override
    public void closeView() {
        // The tracking controller is updated once the superclass has closed the view.
        super.closeView();
        ((FrontendFrame)this.getFrame()).getTrackingController().update();
    }

    @Override
    public String getHelpText() {
        return "<p>Note that for some probes, the hot spot icon can be <b>individualized</b> based on the type of the hot spot. In that case, the name of the hot spot type follows the icon in bold font.";
    }

    @Override
    public boolean hasEvents() {
        return this.getDetailRequest().hasEvents();
    }

    @Override
    public boolean isPartiallyTimed() {
        ProbeDescriptor descriptor = this.getDetailRequest().getProbeDescriptor();
        // A missing probe descriptor counts as not partially timed.
        return descriptor != null ? descriptor.isPartiallyTimed() : false;
    }

    @Override
    public CallTreeScope getDefaultThreadStateKind() {
        return CallTreeScope.ALL;
    }

    @Override
    public DetailRequest getDetailRequest() {
        return this.context.getDetailRequest();
    }

    @Override
    protected boolean isProbeView() {
        return true;
    }

    /**
     * Once a build found no positive values, sorting switches to the count column.
     */
    @Override
    public int getSortColumnIndex() {
        return this.hasPositiveValues != null && !this.hasPositiveValues ? this.getCountColumn().getModelIndex() : super.getSortColumnIndex();
    }

    /**
     * Times are hidden once a build found no positive values, and for untimed probes.
     */
    @Override
    public boolean showsTimes() {
        if (this.hasPositiveValues != null && !this.hasPositiveValues) {
            return false;
        } else {
            return !this.isUntimed();
        }
    }

    /**
     * Unlike showsTimes, this ignores the values seen in the last build.
     */
    @Override
    public boolean canShowTimes() {
        return !this.isUntimed();
    }

    private boolean isUntimed() {
        ProbeDescriptor descriptor = this.getDetailRequest().getProbeDescriptor();
        // A missing probe descriptor counts as timed.
        return descriptor != null ? descriptor.isUntimed() : false;
    }

    /**
     * Builds an analysis call tree view from the current view controls and view state: level,
     * selected thread state (defaulting to ALL), thread filter, selection, profile model, node
     * filter and column settings, with the default view filter.
     */
    public CallTreeView createHotSpotModel(ActionNode actionNode, List<ObjectLocation> methods, ViewActionOptions options) {
        ViewControls controls = this.getViewControls();
        return new CallTreeView(actionNode, options, this.context.getDetailRequest(), methods, this.getDataSource(), controls.getViewSettings().getLevel(), (CallTreeScope)controls.getThreadStateSelector(this.getDefaultThreadStateKind()).getSelectedItem(), controls.getThreadFilter(), this.getContainer(), this.getViewState().getSelection(), this.getProfileModel(), ViewFilter.DEFAULT, "", null, this.getNodeFilter(), this.getColumnSettings(), this.context.getViewPanel().getAnalysisContext(), true);
    }

    @Override
    public HotspotBase createAnalysis(ActionNode actionNode, List methods, ViewActionOptions options) {
        return this.createHotSpotModel(actionNode, methods, options);
    }

    @Override
    public ViewOptions getViewOptions() {
        return this.getOptionsModel();
    }

    @Override
    protected ViewOptions createViewOptions() {
        return this.createOptionsModel();
    }

    /**
     * A new policy is created on every call rather than cached.
     */
    @Override
    protected ExpansionPolicy getExpansionPolicy() {
        return this.createExpansionPolicy();
    }

    @Override
    public CellValue getCellValue() {
        return this.getThreadCellValue();
    }
}
