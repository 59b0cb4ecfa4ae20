/*
 * Shows the hot spots of one probe as a tree, fetched from the session controller by request id.
 * Changes of thread selection, aggregation or status reset the view and call setSamplingActive,
 * which sends a PayloadRequest unless one is already pending. The matching PayloadHotspotResponse
 * is handled on the event thread, where buildTree filters the hot spots by the filter panel text
 * and wraps each one in a HiddenNode row. Expanding a top-level row does not fetch backtraces: its
 * probe id is queued in expandedProbeIds and the whole payload is requested again, so that row
 * comes back with its children. Below a row, children are split into operation groups and an
 * unattributed remainder.
 */
package com.zendeno.frontend.probehotspots;

import com.sylanex.gui.widgets.components.ToolbarLayout;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.model.settings.ProfileSettings;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.Hotspot;
import com.zendeno.core.model.KeyedEntry;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.comm.messages.Message;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.requests.PayloadRequest;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.PayloadHotspotResponse;
import com.zendeno.core.comm.response.PayloadInfoResponse;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.settings.nodes.NodeFactory;
import com.zendeno.frontend.settings.nodes.DefaultNodeFactory;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.window.view.SessionListener;
import com.zendeno.frontend.window.view.state.ExpansionState;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.zendeno.frontend.E.A.treeview.HiddenNode;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.views.probes.ProbeFilterSource;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probe.tracker.actions.AddToTrackerAction;
import com.zendeno.frontend.probe.tracker.actions.AddSelectionToTrackerMenu;
import com.zendeno.frontend.probeviews.TrackingInfoProvider;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.views.generic.calltree.SelectionListener;
import com.zendeno.frontend.calltree.ThreadSelector;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.views.generic.calltree.OperationGroupNode;
import com.zendeno.frontend.calltree.TreeHolder;
import com.zendeno.frontend.calltree.TreePanel;
import com.zendeno.frontend.threadtree.TimeTreeNode;
import com.zendeno.frontend.views.generic.FilterPanel;
import com.zendeno.frontend.recording.TargetRecordAction;
import com.zendeno.frontend.hotspots.HotSpotView;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.GuiHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ProbeHotSpotsView extends HotSpotView implements SessionListener, SelectionListener, ProbeFilterSource, TrackingInfoProvider {

	public static final String HOTSPOTS_VIEW_KEY = "zendeno.views.probes.hotSpots";
	
	/**
	 * Supplies the probe item, the probe state with its thread selector, and the filter and
	 * sampling switches.
	 */
	private ProbeCard context;
	/**
	 * Matches a single wildcard character so isFilteredOut can replace it with a regular
	 * expression piece.
	 */
	private static Pattern WILDCARD_PATTERN = Pattern.compile("\\*|\\?");
	/**
	 * Compiled filter per raw filter text. A null value marks a text whose pattern failed to
	 * compile, so it is not compiled again.
	 */
	private WeakHashMap<String, Matcher> matcherCache = new WeakHashMap<String, Matcher>();
	/**
	 * Null unless the probe tracks hot spots; menu, toolbar and selection code each check for
	 * null.
	 */
	private AddSelectionToTrackerMenu recordingAction;

	/**
	 * Properties handed to the operation group nodes, each map holding only the operationType key.
	 */
	private static final Map<String, String> DIRECT_OPERATIONS_PROPS = operationMap("direct");
	private static final Map<String, String> DEFERRED_OPERATIONS_PROPS = operationMap("deferred");

	private static Map<String, String> operationMap(String operationType) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("operationType", operationType);
		return map;
	}

	/**
	 * Registers for hot spot and info responses and for trigger events; dispose removes all three,
	 * together with the thread selector listener added in initialize.
	 */
	public ProbeHotSpotsView(ProbeCard context) {
		super(context.getCardView());
		this.context = context;
		setDisplayName("Probe Hot Spots");

		final SessionController controller = getSessionContext().getController();
		controller.registerHandler(PayloadHotspotResponse.class, this);
		controller.registerHandler(PayloadInfoResponse.class, this);
		controller.addTriggerListener(this);
	}

	public AddSelectionToTrackerMenu getRecordingAction() {
		return recordingAction;
	}

	@Override
	public void onActivated(boolean active) {
		// With an existing tree, activation rebuilds from empty lists, which clears the rows and
		// sets the root time to zero.
		if (active && getTreePanel().getTreeHolder() != null) {
			applyPayload(Collections.<Hotspot>emptyList(), Collections.<KeyedEntry>emptyList(), false);
		}
	}

	@Override
	public void onSettingsLoaded(AnalysisSettings settings) {
	}

	@Override
	public void onSettingsChanged(AnalysisSettings settings) {
	}

	@Override
	public SelectionView getSelectionView() {
		return this;
	}

	@Override
	public boolean acceptsProperties(Properties properties) {
		return true;
	}

	@Override
	protected ThreadSelector getThreadSelector() {
		return context.getProbeState().getThreadSelector();
	}

	@Override
	protected boolean isThreadsKey(String name) {
		return super.isThreadsKey(name) || name.equals("probeHotSpots");
	}

	@Override
	public void onThreadSelected(ExpansionState selection) {
		resetView();
		refreshView(false, false);
	}

	@Override
	public void onAggregationChanged() {
		// Only an aggregation change passes true; that flag is stored with the request and handed
		// to rebuildTreeView when the response is applied.
		resetView();
		refreshView(true, false);
	}

	@Override
	public void onStatusChanged() {
		resetView();
		refreshView(false, false);
	}

	@Override
	protected boolean validateProperties(Properties properties) {
		return true;
	}

	@Override
	protected ExpansionState getExpansionState() {
		return getThreadSelector().getSelection();
	}

	@Override
	protected void refreshView(boolean samplingActive, boolean detailActive) {
		// detailActive is ignored; samplingActive only reaches setSamplingActive.
		setSamplingActive(samplingActive);
	}

	@Override
	protected TargetRecordAction createTargetRecordAction() {
		return null;
	}

	@Override
	public String getViewKey() {
		return HOTSPOTS_VIEW_KEY;
	}

	@Override
	public ProfileSettings getProfileSettings() {
		return getSessionContext().getSettings().getProfileSettings();
	}

	@Override
	public void dispose() {
		refreshTreeLayout();
		super.dispose();
		SessionController controller = getSessionContext().getController();
		controller.removeTriggerListener(this);
		controller.unregisterAllHandlers(this);
		getThreadSelector().removeListener(this);
	}

	@Override
	public void resetState() {
		super.resetState();
		// -1 means no request is outstanding; resetting it lets the next setSamplingActive send
		// again even if the last response never arrived.
		pendingRequestId = -1;
	}

	@Override
	public void resetExpandedIds() {
		super.resetExpandedIds();
		expandedProbeIds.clear();
	}

	@Override
	public boolean isRelevantTo(String key) {
		return super.isRelevantTo(key) && context.isFilterEnabled();
	}

	@Override
	protected void createActions() {
		super.createActions();
		// Tracker actions are built only when hot spots are trackable objects for this probe, and
		// they start disabled while a snapshot is loading.
		if (context.getProbeItem().getControl().getTrackableObjects().contains(ProbeObjectType.HOTSPOT)) {
			List<AddToTrackerAction> actions = new ArrayList<AddToTrackerAction>();
			actions.add(new AddToTrackerAction(context, this, ProbeValueType.TIMES, "Hot Spot Times"));
			actions.add(new AddToTrackerAction(context, this, ProbeValueType.COUNT, "Hot Spot Counts"));
			recordingAction = new AddSelectionToTrackerMenu(actions, getTrackingName());
			recordingAction.setEnabled(!getSessionContext().getController().isLoadingSnapshot());
		}
	}

	@Override
	protected void initialize() {
		super.initialize();
		getFilterPanel().setProbeId(getProbeId());
		getThreadSelector().addListener(this);
	}

	@Override
	protected void initColors() {
		super.initColors();
		setBackground(Color.WHITE);
		getFilterPanel().setBackground(Color.WHITE);
		getOptions().setBackground(Color.WHITE);
	}

	@Override
	protected void addMenuItems(MenuBuilder menuBuilder) {
		super.addMenuItems(menuBuilder);
		if (recordingAction != null) {
			// Same placement as in HotSpotsTreeConfig: normal priority plus 40, then the order one
			// above it.
			menuBuilder.addComponent(recordingAction.getComponent(), MenuBuilder.PRIORITY_NORMAL + 40);
			menuBuilder.setOrder(MenuBuilder.PRIORITY_NORMAL + 40 + 1);
		}
	}

	@Override
	protected void addToolbarItems(ToolbarLayout layout) {
		super.addToolbarItems(layout);
		if (recordingAction != null) {
			layout.addAction(recordingAction, ToolbarLayout.ACTION_GROUP);
		}
	}

	@Override
	public synchronized void onEvent(Message message) {
		final CommResult response = message.getPayload();
		// Read-only sessions drop every response, including those that would go to the superclass.
		if (getSessionContext().getSettings().isReadOnly()) {
			return;
		}
		if (response instanceof PayloadHotspotResponse) {
			// onPayloadReceived updates the tree panel, so it runs on the event thread; the
			// synchronized method only covers the hand-off.
			GuiHelper.runOnEventThread(new Runnable() {
				@Override
				public void run() {
					onPayloadReceived((PayloadHotspotResponse) response);
				}
			});
		} else {
			super.onEvent(message);
		}
	}

	@Override
	public void onNodeDataChanged(ProfileTreeNode node, CallTreeData data) {
		Object userObject = node.getData();
		// Rows built from HiddenNode entries must not receive node data through this path, so such
		// a call stops with an exception.
		if (userObject instanceof HiddenNode) {
			throw new IllegalStateException();
		}
	}

	@Override
	public synchronized void setSamplingActive(boolean samplingActive) {
		// Nothing is sent while the navigator is ready, while an earlier request is outstanding,
		// or while sampling is off for this card. Example: two quick thread changes send one
		// request, because the second call sees pendingRequestId set.
		if (isNavigatorReady() || pendingRequestId != -1 || !context.isSamplingEnabled()) {
			return;
		}
		// This call also empties expandedProbeIds, so each queued id is sent with one request
		// only.
		List<Integer> expandedProbeIds = collectExpandedIds();
		String probeName = getProbeName();
		// Without a probe key no request is sent and pendingRequestId stays -1.
		if (probeName != null) {
			PayloadRequest request = new PayloadRequest(getThreadSelector().getAggregation(), getExpansionState().getMode(), getOptions().getMode(), probeName, expandedProbeIds);
			pendingRequestId = getSessionContext().getController().sendPayloadHotspotUpdate(request);
			// Stored so the response is applied with the flag of the call that sent it.
			pendingRecordDirect = samplingActive;
		}
	}

	private String getProbeName() {
		return context.getProbeItem().getKey();
	}

	private int getProbeId() {
		return context.getProbeItem().getType();
	}

	private void onPayloadReceived(PayloadHotspotResponse response) {
		// Responses to older or unknown requests are dropped; only the outstanding id is accepted.
		if (response.getRequestId() != pendingRequestId) {
			return;
		}
		pendingRequestId = -1;
		// A hint replaces the tree when payload recording is off for this probe id; finishRequest
		// runs in both cases.
		if (!getSessionContext().getRecordingSettings().isPayloadRecordingEnabled(getProbeId())) {
			getTreePanel().showMessage("Please enable payload recording for this probe.", SessionSettingsDialog.PROFILING_ICON_SMALL);
		} else {
			applyRefreshState(getExpansionState());
			applyPayload(response.getHotspots(), response.getKeyedEntries(), pendingRecordDirect);
		}
		finishRequest();
	}

	private void applyPayload(List<Hotspot> result, List<KeyedEntry> keyedEntries, boolean samplingActive) {
		CallTreeData treeData = buildTree(result, keyedEntries);
		super.rebuildTreeView(treeData, samplingActive, null);
	}

	@Override
	public boolean canExpandNode(ProfileTreeNode node) {
		return true;
	}

	/**
	 * Probe ids of top-level rows whose children the next request should include. Expansion and
	 * loadMissingChildren fill the set; collectExpandedIds drains it.
	 */
	private Set<Integer> expandedProbeIds = new HashSet<Integer>();
	/**
	 * Id of the outstanding payload request, or -1 when none is outstanding.
	 */
	private int pendingRequestId = -1;
	/**
	 * samplingActive flag of the outstanding request.
	 */
	private boolean pendingRecordDirect;

	/**
	 * Adds the probe ids of expanded top-level HiddenNode rows to the queued ids, returns them all
	 * as a list and clears the set. Example: rows for ids 3 and 7 expanded and id 9 queued give a
	 * list of those three ids in set order. Returns null while no tree holder exists.
	 */
	private synchronized List<Integer> collectExpandedIds() {
		TreeHolder holder = getTreePanel().getTreeHolder();
		if (holder == null) {
			return null;
		}
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) holder.getTreeModel().getRoot();
		JTree tree = holder.getTree();
		for (int i = 0, c = rootNode.getChildCount(); i < c; i++) {
			// Assumes each top-level child is a TimeTreeNode.
			TimeTreeNode child = (TimeTreeNode) rootNode.getChildAt(i);
			TreePath terminalPath = new TreePath(child.getPath());
			if (tree.isExpanded(terminalPath)) {
				CallTreeData.CallTreeEntry data = child.getData();
				if (data instanceof HiddenNode) {
					expandedProbeIds.add(((HiddenNode) data).getProbe().getId());
				}
			}
		}
		ArrayList<Integer> expandedProbeIdList = new ArrayList<Integer>();
		expandedProbeIdList.addAll(expandedProbeIds);
		expandedProbeIds.clear();
		return expandedProbeIdList;
	}

	private CallTreeData buildTree(List<Hotspot> list, List<KeyedEntry> keyedEntries) {
		SessionController controller = getSessionContext().getController();
		CallTreeData rootNode = new CallTreeData();
		long totalValue = 0;
		// Only hot spots with a descriptor that pass the filter add their raw value to the root
		// time and become rows, one each, in list order.
		for (Hotspot hotspot : list) {
			Descriptor descriptorEntry = hotspot.getDescriptorEntry();
			if (descriptorEntry == null || isFilteredOut(descriptorEntry)) {
				continue;
			}
			totalValue += hotspot.getRawValue();
			CallTreeData data = buildProbeNode(hotspot, keyedEntries);
			// A null result means no keyed entry matched, so the row has no real children; the
			// EMPTY_NODE child is added only when summaries are on and recording is instrumented
			// or the instrumentation type is not SAMPLING.
			if (data == null) {
				data = new CallTreeData();
				if (isSummaryEnabled() && (getSessionContext().getSettings().isRecordingInstrumented() || getSessionContext().getSettings().getInstrumentationType() != RecordingType.SAMPLING)) {
					// add a dummy child node
					data.addChild(CallTreeData.EMPTY_NODE);
				}
			}
			// overwrite node data
			data.setEntry(new HiddenNode(data, hotspot, descriptorEntry, controller, getThreadSelector().getStatus().getKind()));
			rootNode.addChild(data);
		}
		setRootTime(totalValue);
		return rootNode;
	}

	protected boolean isSummaryEnabled() {
		return true;
	}

	/**
	 * An empty filter text keeps every hot spot; otherwise a hot spot is dropped when its
	 * descriptor text contains no match.
	 */
	private boolean isFilteredOut(Descriptor descriptorEntry) {
		String discardPattern = getFilterPanel().getText();
		if (discardPattern.length() > 0) {
			Matcher matcher = matcherCache.get(discardPattern);
			if (matcher == null && !matcherCache.containsKey(discardPattern)) {
				// turn the wildcard filter into a quoted regular expression
				StringBuffer sb = new StringBuffer();
				String trimmed = discardPattern.trim();
				// Text without wildcards gets a trailing *. Example: "foo" becomes foo*, then the
				// regex \Qfoo\E.*\Q\E, which find() matches anywhere in the text.
				if (trimmed.indexOf('*') == -1 && trimmed.indexOf('?') == -1) {
					trimmed += "*";
				}
				Matcher wildcardMatcher = WILDCARD_PATTERN.matcher(trimmed);
				sb.append("\\Q");
				while (wildcardMatcher.find()) {
					// Each wildcard closes the quote, emits a dot followed by the wildcard itself
					// and reopens the quote, so * becomes .* and ? becomes .?.
					wildcardMatcher.appendReplacement(sb, "\\\\E.$0\\\\Q");
				}
				wildcardMatcher.appendTail(sb);
				sb.append("\\E");
				String s = sb.toString();
				try {
					Pattern compiledPattern = Pattern.compile(s);
					matcher = compiledPattern.matcher("");
				} catch (Exception e) {
					e.printStackTrace();
				}
				matcherCache.put(discardPattern, matcher);
			}
			// Entries without descriptor text are kept. The single cached matcher is reset for
			// each text.
			if (matcher != null && descriptorEntry != null && descriptorEntry.getText() != null) {
				matcher.reset(descriptorEntry.getText());
				return !matcher.find();
			}
		}
		return false;
	}

	/**
	 * Returns null when no keyed entry has this hot spot's descriptor id. With deferred
	 * operations, a new node gets a Direct group from the primary tree and a Deferred group from
	 * the secondary tree, each only if it has children, plus the unattributed rest. Otherwise the
	 * primary tree itself is returned with the rest added to it.
	 */
	private CallTreeData buildProbeNode(Hotspot hotspot, List<KeyedEntry> list) {
		KeyedEntry entry = findProbeResult(hotspot.getDescriptorId(), list);
		if (entry != null) {
			ProbeItem probeItem = context.getProbeItem();
			if (probeItem.getControl().isDeferredOperations()) {
				CallTreeData resultNode = new CallTreeData();
				CallTreeData primary = entry.getPrimary();
				if (primary.getChildCount() > 0) {
					addOperationGroup(resultNode, primary, "Direct operations", CallTreeIcons.EXECUTION_SITE, probeItem.getDirectOperationType(), DIRECT_OPERATIONS_PROPS);
				}
				CallTreeData secondary = entry.getSecondary();
				if (secondary.getChildCount() > 0) {
					addOperationGroup(resultNode, secondary, "Deferred operations", CallTreeIcons.CALL_SITE, probeItem.getDeferredOperationType(), DEFERRED_OPERATIONS_PROPS);
				}
				addUnattributedNode(hotspot, primary, secondary, resultNode);
				return resultNode;
			} else {
				CallTreeData node = entry.getPrimary();
				addUnattributedNode(hotspot, node, null, node);
				return node;
			}
		} else {
			return null;
		}
	}

	private void addOperationGroup(CallTreeData resultNode, CallTreeData data, String text, Icon icon, String type, Map<String, String> props) {
		long totalValue = 0;
		int totalCount = 0;
		// Group totals are the sums of the children's unattributed counts and values; the group
		// entry replaces the passed tree's entry before it is attached under resultNode.
		for (Iterator<CallTreeData> iterator = data.childIterator(); iterator.hasNext();) {
			CallTreeData.CallTreeEntry entry = iterator.next().getEntry();
			totalCount += entry.getUnattributedCount();
			totalValue += entry.getUnattributedValue();
		}
		data.setEntry(new OperationGroupNode(data, text, totalValue, totalCount, icon, type, props));
		resultNode.addChild(data);
	}

	private KeyedEntry findProbeResult(Integer key, List<KeyedEntry> list) {
		// Linear scan; the first entry whose key equals the id wins.
		for (KeyedEntry entry : list) {
			if (entry.getKey().equals(key)) return entry;
		}
		return null;
	}

	private void addUnattributedNode(Hotspot hotspot, CallTreeData primary, CallTreeData secondary, CallTreeData parent) {
		long totalValue = 0;
		int totalCount = 0;
		// Child totals come from the primary tree and, when present, the secondary tree.
		for (Iterator<CallTreeData> iterator = primary.childIterator(); iterator.hasNext();) {
			CallTreeData.CallTreeEntry entry = iterator.next().getEntry();
			totalCount += entry.getUnattributedCount();
			totalValue += entry.getUnattributedValue();
		}
		if (secondary != null) {
			for (Iterator<CallTreeData> iterator = secondary.childIterator(); iterator.hasNext();) {
				CallTreeData.CallTreeEntry entry = iterator.next().getEntry();
				totalCount += entry.getUnattributedCount();
				totalValue += entry.getUnattributedValue();
			}
		}
		// the part of the hot spot that is not covered by the child nodes
		int attributedCount = hotspot.getCount();
		long attributedValue = hotspot.getValue();
		// Example: a hot spot with count 10 and value 500 whose children report 7 and 450 gets an
		// extra node with count 3 and value 50. If both differences are zero or negative, no node
		// is added.
		int unattributedCount = attributedCount - totalCount;
		long unattributedValue = attributedValue - totalValue;
		if (unattributedCount > 0 || unattributedValue > 0) {
			CallTreeData unattributedNode = new CallTreeData();
			unattributedNode.setEntry(new UnattributedNode(unattributedNode, unattributedValue, unattributedCount));
			parent.addChild(unattributedNode);
		}
	}

	@Override
	protected NodeFactory createNodeFactory() {
		return new DefaultNodeFactory(getSessionContext());
	}

	@Override
	protected synchronized int sendBacktraceRequest(ProfileTreeNode node, int startIndex, int endIndex) {
		// Expanding a top-level row sends no backtrace request: its probe id is queued and the
		// whole payload is requested again, so the row's children arrive with that response. -1 is
		// returned in place of a request id.
		if (node.getData() instanceof HiddenNode) {
			expandedProbeIds.add(((HiddenNode) node.getData()).getProbe().getId());
			refreshView(false, false);
			return -1;
		}
		// Element 1 of the path is the top-level row; nodes below a HiddenNode row get their
		// children only from the payload.
		if (((ProfileTreeNode) node.getPath()[1]).getData() instanceof HiddenNode) {
			return -1;
		}
		return super.sendBacktraceRequest(node, startIndex, endIndex);
	}

	@Override
	protected void loadMissingChildren() {
		// Queues every top-level row, requests the payload once and flushes the controller's
		// pending work. The casts assume each top-level row carries a HiddenNode.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getTreePanel().getTreeHolder().getTree().getModel().getRoot();
		int childCount = root.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				ProfileTreeNode node = (ProfileTreeNode) root.getChildAt(i);
				HiddenNode data = (HiddenNode) node.getData();
				expandedProbeIds.add(data.getProbe().getId());
			}
			refreshView(false, false);
			getSessionContext().getController().flushPending();
		}
	}

	@Override
	protected boolean isFlatView() {
		return false;
	}

	@Override
	public ProfileTreeNode createTreeNode(CallTreeData.CallTreeEntry entry, CallTreeModel model) {
		return new HotSpotNode(entry, model);
	}

	@Override
	public void setExportProperties(List<SelectableItem> exportProperties) {
		context.getProbeState().setExportProperties(exportProperties);
		super.setExportProperties(exportProperties);
	}

	@Override
	public String getViewName() {
		return "ProbeHotSpots";
	}

	@Override
	protected FilterPanel createFilterPanel() {
		return new FilterPanel(getSessionContext(), getFilterHost(), false) {

			@Override
			protected String getHelpText() {
				return "<html>Enter filters separated by commas. You can use the wildcards * and ?.<br>If you do not use wildcards, a trailing * will be appended automatically.";
			}

		};
	}

	@Override
	protected String getLayoutName() {
		return "nestedView";
	}

	@Override
	public Icon getNodeIcon(Object userObject) {
		if (userObject instanceof HotSpotNode) {
			CallTreeData.CallTreeEntry entry = ((HotSpotNode) userObject).getData();
			// Top-level rows take the probe item's icon for their descriptor text; all other nodes
			// fall back to the inherited icon.
			if (entry instanceof HiddenNode) {
				Descriptor attachment = ((HiddenNode) entry).getHotspot().getDescriptorEntry();
				if (attachment != null && attachment.getText() != null) {
					return context.getProbeItem().getIcon(attachment.getText());
				}
			}
		}
		return super.getNodeIcon(userObject);
	}

	@Override
	public Object transformQueryString(String queryString) {
		return context.getProbeItem().transformQuery(queryString);
	}

	@Override
	protected boolean supportsFiltering() {
		return context.getProbeItem().isFilterable();
	}

	@Override
	protected AbstractPopupMenuBuilder createDataModel() {
		return new HotSpotsTreeConfig(this);
	}

	@Override
	public void onTreeStateChanged(boolean force, final JTree tree) {
		super.onTreeStateChanged(force, tree);
		if (tree != null && !getSessionContext().getController().isLoadingSnapshot()) {
			TreePath[] selectionPaths = tree.getSelectionPaths();
			// The tracker action is enabled only while every selected path is a top-level hot spot
			// row; while a snapshot loads, its state is left unchanged.
			if (recordingAction != null) recordingAction.setEnabled(isLeafSelection(selectionPaths));
		}
	}

	private boolean isLeafSelection(TreePath[] selectionPaths) {
		if (selectionPaths == null || selectionPaths.length == 0) return false;
		for (TreePath selectionPath : selectionPaths) {
			// Length 2 is the root plus one top-level row.
			if (selectionPath.getPath().length != 2) return false;
		}
		return true;
	}

	@Override
	protected TreePanel createTreePanel() {
		return new TreePanel(this) {
			@Override
			protected int getMaxDepth() {
				return 4;
			}
		};
	}

	public String getTrackingName() {
		return "hot spots";
	}

	@Override
	public TrackingInfo getTrackingInfo(ProbeValueType valueType) {
		TreePath[] selectionPaths = getTreePanel().getTreeHolder().getTree().getSelectionPaths();
		// Null when nothing is selected. Deeper rows are skipped, so only top-level hot spot texts
		// are tracked, and the array may be empty.
		if (selectionPaths == null) return null;
		List<String> targetList = new ArrayList<String>();
		for (TreePath selectionPath : selectionPaths) {
			if (selectionPath.getPath().length != 2) continue;
			HotSpotNode methodNode = (HotSpotNode) selectionPath.getLastPathComponent();
			targetList.add(methodNode.getLongText());
		}
		return new TrackingInfo(targetList.toArray(new String[targetList.size()]), ProbeObjectType.HOTSPOT, valueType);
	}

}
