/*
 * Flat hot spots view for CPU data. Activating it clears the data and sends either a CPU tree
 * request or a CPU list request, chosen by the selector's config, and the returned id is kept in
 * requestId. responseReceived routes ObjectCommand and SymbolCommand replies to addCpuData or
 * addHotSpotData, which drop replies carrying another id. List replies become a root with one
 * child per hot spot, looked up through entriesById. Hot spot ids gathered in expandedIds go out
 * with the next list request and are then cleared, so expanding a hot spot causes a refresh that
 * brings back its backtraces.
 */
package com.zendeno.frontend.hotspots;

import com.welneria.framework.gui.SwingUtils;
import com.app.ui.ComponentAdder;
import com.app.ui.treetable.TreeTableRenderer;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.requests.BacktraceRequest;
import com.zendeno.core.comm.requests.CpuListRequest;
import com.zendeno.core.comm.requests.CpuTreeRequest;
import com.zendeno.core.comm.requests.HotSpotConfig;
import com.zendeno.core.comm.requests.TraceMode;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.messages.ObjectCommand;
import com.zendeno.core.comm.messages.SessionCommand;
import com.zendeno.core.comm.messages.SymbolCommand;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.ObjectEntry;
import com.zendeno.core.model.PayloadInfo;
import com.zendeno.core.data.CountedValue;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.classpath.SessionSettingsDialog;
import com.zendeno.frontend.config.settings.DefaultSettingsModel;
import com.zendeno.frontend.config.settings.HotSpotSettings;
import com.zendeno.frontend.settings.PercentageSettings;
import com.zendeno.frontend.config.settings.SettingsModel;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.view.HostView;
import com.zendeno.frontend.view.MessageListener;
import com.zendeno.frontend.view.cpu.HotSpotSelector;
import com.zendeno.frontend.view.cpu.ProfilerSession;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.detail.tree.AnnotationNode;
import com.zendeno.frontend.detail.tree.BaseCellRenderer;
import com.zendeno.frontend.detail.tree.CallTreeModel;
import com.zendeno.frontend.detail.tree.CallTreeView;
import com.zendeno.frontend.detail.tree.NodeRenderer;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.detail.tree.ThreadSelection;
import com.zendeno.frontend.view.detail.tree.TreeSorting;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class HotSpotsView extends HotSpotTreeView implements ComponentAdder, MessageListener {
    private static final String VIEW_ID = "zendeno.views.cpu.hotspots";
    /**
     * Total of the shown values. It is set from a tree reply's total time or summed by buildTree,
     * and onModelUpdated uses it as the model's lower bound.
     */
    private long totalValue;
    /**
     * Combo box choosing the hot spot type; it is assigned only in createCheckBox.
     */
    private HotSpotSelector hotSpotSelector;
    /**
     * Payload entries by id, filled from each list reply and cleared on deactivation; buildTree
     * skips any value whose class id has no entry here.
     */
    private Map<Integer,PayloadInfo> entriesById = new HashMap();
    /**
     * Ids of hot spots the user expanded, added by getNodeValue and collectExpandedIds and emptied
     * when collectExpandedIds hands them to a list request, or on deactivation.
     */
    private Set<Integer> expandedIds = new HashSet();
    /**
     * Id of the last sent request, -1 before any request or after reset; replies with a different
     * id are ignored, so only the newest request's reply is applied.
     */
    private int requestId = -1;
    /**
     * Whether the last request was sent for backtraces; it is passed with the reply data to
     * updateTreeData.
     */
    private boolean backtraceMode = false;
    /**
     * Class objects cached in static fields by the constructor so that later views reuse them for
     * handler registration.
     */
    static Class objectCommandClass;
    static Class symbolCommandClass;

    public HotSpotsView(HostView parent) {
        super( parent );
        initWithName("Hot Spots");
        SessionController sessionController = getContext().getSessionController();
        // The component type of an empty ObjectCommand array is ObjectCommand.class itself.
        Class objectType = objectCommandClass;
        if( objectType == null ) {
            objectType = ( new ObjectCommand[ 0 ] ).getClass().getComponentType();
            objectCommandClass = objectType;
        }
        sessionController.registerHandler( objectType, this );
        Class symbolType = symbolCommandClass;
        if( symbolType == null ) {
            symbolType = ( new SymbolCommand[ 0 ] ).getClass().getComponentType();
            symbolCommandClass = symbolType;
        }
        sessionController.registerHandler( symbolType, this );
        // The view is registered for both reply types so that responseReceived gets them, and it
        // is also added as an event listener of the session controller.
        sessionController.addEventListener( this );
    }

    public String getViewId() {
        return "zendeno.views.cpu.hotspots";
    }

    /**
     * Any session command only refreshes the hot spot selector.
     */
    public void onMessage(SessionCommand command) {
        hotSpotSelector.refresh();
    }

    public HotSpotSettings getHotSpotModel() {
        return getContext().getSession().getHotSpotSettings();
    }

    /**
     * Every node built for this view's model is a HotSpotInvocationNode.
     */
    public NodeStats createNode(CallTreeNode.NodeData nodeData, CallTreeModel callTreeModel) {
        return new HotSpotInvocationNode( nodeData, callTreeModel );
    }

    public void reset() {
        super.reset();
        // After reset, replies to requests sent earlier no longer match requestId and are dropped.
        requestId = -1;
    }

    public void onActivate() {
        super.onActivate();
        SessionController sessionController = getContext().getSessionController();
        // A fresh request goes out only while the session is active and not frozen, and either the
        // host is not paused or the status is "enabled"; otherwise the shown data is left as it
        // is.
        if( sessionController.isActive() && !sessionController.isFrozen() && ( !getHostView().isPaused() || getStatus().equals( "enabled" ) ) ) {
            clearData();
            sendHotSpotRequest( false );
        }
    }

    public void onDeactivate() {
        super.onDeactivate();
        // Deactivation disables the selector and drops the entry index and the pending expanded
        // ids.
        hotSpotSelector.setEnabled( false );
        entriesById.clear();
        expandedIds.clear();
    }

    public void showDataStatus() {
        super.showDataStatus();
        hotSpotSelector.setEnabled( true );
    }

    public void showNoData() {
        super.showNoData();
        hotSpotSelector.setEnabled( false );
    }

    public boolean isRelevantTo(String type) {
        // Only thread or CPU changes matter here, and only while the view is showing, the session
        // has not stopped and the host is not paused.
        return ( ( type.equals( "threads" ) || type.equals( "cpu" ) ) && isShowing() && !getContext().getSession().isStopped() && !getHostView().isPaused() );
    }

    public synchronized void responseReceived(ResponseEvent event) {
        MessagePayload response = event.getResponse();
        // Replies that arrive after the session stopped are dropped before any type check,
        // including replies meant for the superclass.
        if( getContext().getSession().isStopped() ) {
            return;
        }
        if( response instanceof ObjectCommand ) {
            addCpuData( (ObjectCommand) response );
        }
        else if( response instanceof SymbolCommand ) {
            addHotSpotData( (SymbolCommand) response );
        }
        else {
            super.responseReceived( event );
        }
    }

    /**
     * Sends a tree or list request according to the selector's config and stores its id in
     * requestId. The backtrace flag is recorded after the send and applied to whatever reply
     * matches that id.
     */
    public synchronized void sendHotSpotRequest(boolean backtrace) {
        if( isSearchReady() ) {
            return;
        }
        HostView host = getHostView();
        ProfilerSession session = host.getControls();
        ThreadSelection selection = host.getSelection();
        HotSpotConfig config = hotSpotSelector.getConfig();
        if( config.isTree() ) {
            // For a backtrace request the selection tree is sent as null; otherwise the current
            // selection tree goes with the request.
            CpuTreeRequest request = new CpuTreeRequest( true, session.getSessionId(), selection.getThreadIds(), backtrace ? null : getSelectionTree(), session.getAgentId(), config, true );
            requestId = getContext().getSessionController().sendCpuTreeRequest( request );
        }
        else {
            // The list request carries every hot spot id expanded so far; collectExpandedIds also
            // empties the set.
            List<Integer> expandedList = collectExpandedIds();
            CpuListRequest request = new CpuListRequest( true, session.getSessionId(), selection.getThreadIds(), getSelectionState().getMode(), config, expandedList );
            requestId = getContext().getSessionController().sendCpuListRequest( request );
        }
        backtraceMode = backtrace;
    }

    private void addCpuData(ObjectCommand response) {
        // Replies to earlier requests are ignored.
        if( response.getRequestId() != requestId ) {
            return;
        }
        // The empty state is shown when the reply's root has no children.
        setEmptyState( response.getRootNode().isLeaf() );
        applyFilter( getHostView().getSelection() );
        applyRoot( response.getTree(), response.getTotalTime(), backtraceMode );
        hideLoading();
    }

    private void addHotSpotData(SymbolCommand response) {
        if( response.getRequestId() != requestId ) {
            return;
        }
        setEmptyState( response.getValues().size() == 0 );
        // Even when values are present, if the profiling feature behind the selected hot spot type
        // is disabled, a hint with the profiling icon replaces the data. hideLoading runs in both
        // branches.
        boolean serviceEnabled = getContext().getSettingsStore().getProfilingSettings().isEnabled( hotSpotSelector.getConfig().getFeature() );
        if( !serviceEnabled ) {
            String label = new StringBuffer().append( "Please enable " ).append( hotSpotSelector.getName() ).append( " in the profiling settings to view data." ).toString();
            getTreePanel().showMessage( label, SessionSettingsDialog.PROFILING_ICON );
        }
        else {
            applyFilter( getHostView().getSelection() );
            applyValues( response.getValues(), response.getObjectEntries(), response.getPayloads(), backtraceMode );
        }
        hideLoading();
    }

    public synchronized void applyRoot(CallTreeNode rootNode, long totalTime, boolean backtrace) {
        totalValue = totalTime;
        super.updateTreeData( rootNode, backtrace, null );
    }

    /**
     * Entries are indexed first because buildTree looks up each value's payload entry in
     * entriesById.
     */
    public void applyValues(List<ProfilingValue> payloadValues, List<ObjectEntry> payloadEntries, List<PayloadInfo> entries, boolean backtrace) {
        indexEntries( entries );
        super.updateTreeData( buildTree( payloadValues, payloadEntries ), backtrace, null );
    }

    public boolean shouldKeepNode(NodeStats node) {
        // Nodes are kept only when the selected config is a list, not a tree.
        return !hotSpotSelector.getConfig().isTree();
    }

    /**
     * Adds the ids of top-level hot spots that are expanded in the tree to those already recorded,
     * returns them all as a list and empties the set. It returns null when no view exists yet.
     * Example: with id 7 recorded by getNodeValue and rows 7 and 9 expanded, it returns 7 and 9 in
     * HashSet order.
     */
    public synchronized List<Integer> collectExpandedIds() {
        CallTreeView view = getTreePanel().getCurrentView();
        if( view == null ) {
            return null;
        }
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) view.getModel().getRoot();
        JTree tree = view.getTree();
        int childCount = root.getChildCount();
        for( int i = 0; i < childCount; i++ ) {
            // Only direct children of the root are checked, so expanded nodes deeper down are not
            // recorded.
            HotSpotNode child = (HotSpotNode) root.getChildAt( i );
            if( tree.isExpanded( new TreePath( child.getPath() ) ) ) {
                CallTreeNode.NodeData data = child.getNodeData();
                if( data instanceof HotSpotValueNode ) {
                    HotSpotValueNode hotSpotNode = (HotSpotValueNode) data;
                    expandedIds.add( hotSpotNode.getEntry().getId() );
                }
            }
        }
        List<Integer> result = new ArrayList();
        result.addAll( expandedIds );
        expandedIds.clear();
        return result;
    }

    /**
     * Entries build up across replies, and an entry with a repeated id replaces the earlier one.
     */
    private void indexEntries(List<PayloadInfo> entries) {
        for( PayloadInfo entry : entries ) {
            entriesById.put( entry.getId(), entry );
        }
    }

    /**
     * Builds a root with one child per value whose class id has a known payload entry, and sums
     * those totals into totalValue. Example: values with totals 30 and 70 for known ids and 5 for
     * an unknown id give two children and a totalValue of 100.
     */
    private CallTreeNode buildTree(List<ProfilingValue> payloadValues, List<ObjectEntry> payloadEntries) {
        CallTreeNode rootNode = new CallTreeNode();
        long total = 0;
        // The cast is unchecked, so each element must be a CountedValue.
        for( CountedValue value : (List<CountedValue>) (List) payloadValues ) {
            PayloadInfo info = entriesById.get( value.getClassId() );
            if( info == null ) {
                continue;
            }
            total += value.getTotal();
            // A value whose subtree came in payloadEntries reuses that node. Otherwise an empty
            // node is made, with a placeholder child unless the trace mode is NONE.
            CallTreeNode methodNode = findMethodNode( value.getClassId(), payloadEntries );
            if( methodNode == null ) {
                methodNode = new CallTreeNode();
                // placeholder child so the hot spot can still be expanded
                if( getContext().getSession().getProfilingSettings().getTraceMode() != TraceMode.NONE ) {
                    methodNode.addChild( CallTreeNode.EMPTY_NODE );
                }
            }
            // The node data points back at the node, and the node is attached to the root in the
            // order of the values.
            HotSpotValueNode hotSpotNode = new HotSpotValueNode( methodNode, value, info );
            methodNode.setData( hotSpotNode );
            rootNode.addChild( methodNode );
        }
        totalValue = total;
        return rootNode;
    }

    /**
     * Linear search by id where the first match wins; it returns null when no entry has that id.
     */
    private CallTreeNode findMethodNode(Integer descriptorId, List<ObjectEntry> payloadEntries) {
        for( ObjectEntry entry : payloadEntries ) {
            if( entry.getId().equals( descriptorId ) ) {
                return entry.getData();
            }
        }
        return null;
    }

    /**
     * Fixed traits of this view: summary mode, no search and a flat layout.
     */
    protected boolean isSummaryMode() {
        return true;
    }

    public boolean isSearchable() {
        return false;
    }

    public boolean isFlatView() {
        return true;
    }

    /**
     * Lays out one row below the earlier ones, since gridy is advanced first. The label sits in
     * column 0 with no weight, and the selector takes column 1 with all the extra width; fill 2 is
     * GridBagConstraints.HORIZONTAL.
     */
    public void addComponent(JComponent container, GridBagConstraints constraints) {
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.insets.left = 0;
        constraints.weightx = 0;
        container.add( new JLabel( "Hot spot type: " ), constraints );
        constraints.gridx = 1;
        constraints.insets.left = 5;
        constraints.weightx = 1;
        constraints.fill = 2;
        container.add( hotSpotSelector, constraints );
    }

    protected SettingsModel createSettingsModel() {
        return new DefaultSettingsModel( getContext() );
    }

    protected TreeCellRenderer createCellRenderer() {
        return new HotSpotLoadingMessage( this );
    }

    protected ComponentAdder getComponentAdder() {
        return this;
    }

    public TreeTableRenderer getCellEditor(JTable table, TreeCellRenderer renderer) {
        return new NodeRenderer( table, renderer );
    }

    protected BaseCellRenderer createHeader() {
        return new HotSpotHeader( this );
    }

    protected boolean isColumnAggregated() {
        return getHotSpotModel().isAggregated();
    }

    protected void createCheckBox() {
        String[] items = new String[] { "Method calls (show filtered classes separately) ", "Method calls (add filtered classes to calling class) " };
        DefaultComboBoxModel model = new DefaultComboBoxModel( items );
        for( AnnotationNode node : getSettings().getOptions().getEntries() ) {
            model.addElement( node );
        }
        // The selector is built from the configured options before the superclass step runs.
        hotSpotSelector = new HotSpotSelector( getSettings().getOptions() );
        super.createCheckBox();
    }

    /**
     * Applies exported settings. It fails if the superclass rejects them or if no hot spot type
     * matches the "hotspottype" property. Otherwise it sends a request, flushes the controller so
     * the request goes out, and then applies the remaining options.
     */
    public boolean applySettings(Properties properties, ExportRequest.ExportFormat exportFormat) {
        if( !super.applySettings( properties, exportFormat ) ) {
            return false;
        }
        String hotspottype = properties.getProperty( "hotspottype", null );
        if( !hotSpotSelector.selectByName( hotspottype ) ) {
            return false;
        }
        sendHotSpotRequest( false );
        getContext().getSessionController().flush();
        applyOptions( exportFormat, properties );
        return true;
    }

    protected void addOptions(List<NameHolder> options) {
        super.addOptions( options );
        options.add( hotSpotSelector.getNameHolder() );
        options.add( expandBacktracesOption );
    }

    protected void buildBody() {
        super.buildBody();
        // Choosing a hot spot type sets cursor 3 (Cursor.WAIT_CURSOR), passes the selection key to
        // the selector and refreshes the host views.
        hotSpotSelector.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                HostView host = getHostView();
                host.setCursor( Cursor.getPredefinedCursor( 3 ) );
                hotSpotSelector.setSelectedMode( getSelectionState().getSelectionKey() );
                host.refreshViews( true, false );
            }
        } );
    }

    /**
     * Decides what expanding a node does and returns a request id, or -1 when nothing is sent.
     * Expanding a hot spot row records its id and refreshes the views, so the next list request
     * carries that id.
     */
    protected  synchronized int getNodeValue(NodeStats node, int threshold) {
        // expanding a hot spot itself requests a new list with its backtraces
        if( node.getNodeData() instanceof HotSpotValueNode ) {
            HotSpotValueNode hotSpotNode = (HotSpotValueNode) node.getNodeData();
            expandedIds.add( hotSpotNode.getEntry().getId() );
            getHostView().refreshViews( false, false );
            return -1;
        }
        // Path element 1 is the node's top-level ancestor, so any node below a hot spot row sends
        // nothing.
        NodeStats parentNode = (NodeStats) node.getPath()[ 1 ];
        if( parentNode.getNodeData() instanceof HotSpotValueNode ) {
            return -1;
        }
        if( node.getBacktrace() == null ) {
            return -1;
        }
        // Other nodes with a backtrace send a backtrace request for their path, with threshold 0
        // when running headless.
        BacktraceRequest request = new BacktraceRequest( getNodePath( node, getSelectedPath() ), SwingUtils.isHeadless() ? 0 : threshold );
        return getContext().getSessionController().sendBacktraceRequest( request );
    }

    protected TreeSorting.NodeComparator createComparator() {
        return new TreeSorting.NodeComparator();
    }

    protected String getSortTitle() {
        return "Hot Spots";
    }

    public String getShortName() {
        return "HotSpots";
    }

    protected void addMenuEntries(List<MenuEntry> info) {
        super.addMenuEntries( info );
        // The menu entry shows the selector's current item as text.
        info.add( new MenuEntry( "Hotspot type", hotSpotSelector.getSelectedItem().toString() ) );
    }

    protected void onModelUpdated(CallTreeModel model) {
        // The lower bound is the overall total, and the upper bound is the largest total among the
        // top-level rows. Example: rows totalling 30 and 70 with a totalValue of 100 give bounds
        // of 100 and 70.
        model.setLowerBound( totalValue );
        long upper = 0;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        for( int i = 0; i < root.getChildCount(); i++ ) {
            HotSpotNode node = (HotSpotNode) root.getChildAt( i );
            upper = Math.max( upper, node.getNodeData().getValue2() );
        }
        model.setUpperBound( upper );
    }

    public PercentageSettings createDataSource() {
        return getHotSpotModel();
    }
}
