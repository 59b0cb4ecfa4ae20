/*
 * Builds the MBean section: one top-level MBeans browser view, plus snapshot nodes inserted into
 * the session's navigation registry next to this section. Snapshots arrive in three ways.
 * takeSnapshot captures the current browser state. requestSnapshot fetches the snapshot list from
 * the profile source when a status event reports an MBean update, or when the view is shown while
 * MBean data exists. loadSnapshotData restores saved snapshots from a session state. The nodes
 * list records every inserted snapshot node: saving writes their snapshots in list order, and the
 * hide, filter and removal paths take nodes back out of the registry. The snapshot action is
 * enabled only while no snapshot file is being opened.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.lazy.LazyContent;
import com.welneria.framework.gui.lazy.LazyItem;
import com.welneria.framework.gui.lazy.LazyViewHolder;
import com.welneria.framework.gui.navigation.NavigationItem;
import com.welneria.framework.gui.navigation.NavigationNode;
import com.welneria.framework.gui.navigation.ViewRegistry;
import com.welneria.framework.util.FilterOptions;
import com.welneria.framework.util.FilterQuery;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.heap.BookmarkType;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.core.protocol.data.MBeanSnapshotQuery;
import com.zendeno.core.protocol.data.MBeanSnapshotResult;
import com.zendeno.core.protocol.dispatch.EventHolder;
import com.zendeno.core.protocol.dispatch.EventSink;
import com.zendeno.core.protocol.events.DataCategory;
import com.zendeno.core.protocol.events.DataRequest;
import com.zendeno.core.protocol.events.SessionEvent;
import com.zendeno.core.protocol.events.StatusEvent;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.state.SessionState;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.k.mbeannode.MBeanBrowserBase;
import com.zendeno.frontend.k.mbeannode.MBeanSnapshotPanel;
import com.zendeno.frontend.k.mbeannode.MBeansView;
import com.zendeno.frontend.k.mbeannode.SnapshotSource;
import com.zendeno.frontend.k.e.editactions.TakeMBeanSnapshotAction;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ExportTab extends BaseView implements EventSink, ViewListener {

	public static final String SECTION_TITLE = com.zendeno.frontend.FrontendMessages.getMessage("mbean.section.title");
	private static final String MBEAN_ID = "zendeno.mbean";
	private static final Icon ICON_16 = com.zendeno.frontend.Resources.getIcon("mbean_16.png");
	private static final Icon ICON_32 = com.zendeno.frontend.Resources.getIcon("mbean_32.png");

	private TakeMBeanSnapshotAction mbeanFactory;
	private LazyViewHolder<MBeansView> viewHolder;
	private TopLevelView section;
	/**
	 * Kept in insertion order, and saveSnapshotData relies on that order. Whether the list is
	 * empty also decides attachModel and isMergeSingleTopLevelChildNode.
	 */
	private List<SnapshotSource> nodes = new ArrayList<SnapshotSource>();

	public ExportTab(FrontendFrame frame, ViewMode mode) {
		super(frame, disabledPolicy, mode);

		setTitle(SECTION_TITLE);
	}

	public MBeansView getMBeanView() {
		return this.viewHolder.get();
	}

	@Override
	public String getSectionId() {
		return MBEAN_ID;
	}

	@Override
	public Icon getIcon(boolean largeIcon) {
		return largeIcon ? ICON_32 : ICON_16;
	}

	@Override
	protected void createViewHolders() {
		super.createViewHolders();

		// The lambda reads mbeanFactory only when the view is first built, so createFactories must
		// have run before the first get().
		this.viewHolder = new LazyViewHolder<MBeansView>(factory -> new MBeansView(this, this.mbeanFactory, factory));
	}

	@Override
	protected void createFactories() {
		super.createFactories();
		
		this.mbeanFactory = new TakeMBeanSnapshotAction(this);
	}
	
	@Override
	protected void createViews() {
		super.createViews();

		// Stored so that loadSnapshotData can remove this node and updateSectionNode can reinsert
		// it.
		this.section = new TopLevelView(TopLevelViewType.MBEANS, this.viewHolder);

		addView(this.section);
		
		updateNodes();
	}
	
	@Override
	protected void registerListeners() {
		super.registerListeners();
		
		this.getMainFrame().getController().addConsumer(StatusEvent.class, this);
	}

	@Override
	public void notifyViewsHidden() {
		super.notifyViewsHidden();

		// Takes each snapshot node out of the registry.
		ViewRegistry viewRegistry = getSectionNode();
		for (NavigationItem snapshotNode : this.nodes) {
			viewRegistry.removeItem(snapshotNode);
		}
	}

	@Override
	public void notifyViewsRefreshed() {
		super.notifyViewsRefreshed();

		updateEnabledState();
	}

	@Override
	public void notifyViewsStopped() {
		super.notifyViewsStopped();

		updateEnabledState();
	}

	@Override
	public void notifyViewsFiltered() {
		super.notifyViewsFiltered();

		// Disables the snapshot action, then resets the cursor of each panel that already exists
		// and removes every snapshot node. Lazy items that were never loaded are skipped, so no
		// panel is built just to reset it. Afterwards the list is emptied and the section node is
		// put back if it is missing.
		this.mbeanFactory.setEnabled(false);
		
		ViewRegistry section = getSectionNode();
		for (SnapshotSource snapshotSource : this.nodes) {
			if (snapshotSource instanceof ViewPanel) {
				((ViewPanel) snapshotSource).resetCursor();
			} else if (snapshotSource instanceof LazyItem) {
				LazyItem viewHolder = (LazyItem) snapshotSource;
				if (viewHolder.isLoaded()) {
					((ViewPanel) viewHolder.getContent()).resetCursor();
				}
			}
			section.removeItem(snapshotSource);
		}
		this.nodes.clear();

		updateSectionNode();
	}

	@Override
	public void onViewShown() {
		if (this.getMainFrame().getController().getCallTreeMode().hasMBeanData()) {
			requestSnapshot();
		}
	}

	private void requestSnapshot() {
		// The result callback switches to the event dispatch thread before the nodes are added to
		// the Swing registry.
		this.getMainFrame().getProfileSource().execute(CommandType.MBEAN_SNAPSHOT, new MBeanSnapshotQuery(), MBeanSnapshotResult.class, result -> EdtRunner.run(() -> {
			List<MBeanSnapshotResult.Snapshot> snapshots = result.getSnapshots();

			addSnapshotNodes(snapshots);
		}));
	}

	public void takeSnapshot() {
		// These stay null when no MBean browser is selected, and the filter query and panel are
		// then built from nulls.
		String mbeansFilter = null;
		FilterOptions object = null;
		List properties = null;
		TreePath selectionPath = null;

		MBeanBrowserBase view = getSelectedView();
		if (view != null) {
			mbeansFilter = view.getQueryString();
			object = view.getFilterOptions();
			properties = view.getPropertyNames();
			selectionPath = view.getSelectedPath();
		}

		SessionPanel sessionPanel = this.getMainFrame().getSessionPanel();
		// Marks the snapshot on the session timeline at the current elapsed time; the same marker
		// is handed to the panel.
		TimelineMarker label = new TimelineMarker(BookmarkType.MBEAN_SNAPSHOT, sessionPanel.getElapsedTime());
		sessionPanel.addEvent(label, sessionPanel);

		FilterQuery queryName = FilterQuery.create(mbeansFilter, object);

		MBeanSnapshotPanel panel = new MBeanSnapshotPanel(this, mbeanFactory, queryName, properties, selectionPath, label);
		// The ExportTab registered with the session panel receives the node; the panel is inserted
		// and selected before it starts loading.
		ExportTab exportTab = (ExportTab) sessionPanel.findView(ExportTab.class);
		exportTab.addNode(panel, true);
		panel.loadSnapshot();
	}

	/**
	 * If this section's own node is selected, the main MBeans browser is used. If a browser node
	 * is selected, that browser is used. Anything else gives null.
	 */
	private MBeanBrowserBase getSelectedView() {
		NavigationItem tabbedPane = getSectionNode().getSelectedItem().resolveDelegate();
		if (tabbedPane instanceof ExportTab) {
			return this.viewHolder.get();
		} else if (tabbedPane instanceof MBeanBrowserBase) {
			return (MBeanBrowserBase) tabbedPane;
		}
		return null;
	}

	private void addNode(SnapshotSource mbeanSnapshotPanel, boolean select) {
		ViewRegistry registry = getSectionNode();
		// Inserted relative to the node found for the ExportTab type, then added to nodes so that
		// it is saved and removed with the others.
		registry.insert(mbeanSnapshotPanel, registry.findNodeByType(ExportTab.class));
		if (select) {
			registry.select(mbeanSnapshotPanel);
		}

		nodes.add(mbeanSnapshotPanel);
	}

	private ViewRegistry getSectionNode() {
		return this.getMainFrame().getSessionPanel().getMainPanel();
	}

	private void updateEnabledState() {
		this.mbeanFactory.setEnabled(!this.getMainFrame().getController().isOpeningSnapshot());
	}

	public void removeNode(MBeanSnapshotPanel panel) {
		// The item the registry returns is removed from the list. When the last snapshot is gone,
		// the section node is refreshed and updateNodes runs.
		SnapshotSource view = (SnapshotSource) getSectionNode().removeItem(panel);
		this.nodes.remove(view);

		if (this.nodes.isEmpty()) {
			refreshSectionNode();
			updateNodes();
		}
	}

	@Override
	public void saveSnapshotData(SessionState sessionState) {
		super.saveSnapshotData(sessionState);

		// One snapshot per node, in list order; an empty list stores an empty history.
		List<MBeanSnapshotResult.Snapshot> snapshots = new ArrayList<MBeanSnapshotResult.Snapshot>();
		for (SnapshotSource snapshotSource : this.nodes) {
			snapshots.add(snapshotSource.getSnapshot());
		}
		sessionState.setMBeanSnapshots(snapshots);
	}

	@Override
	public void loadSnapshotData(SessionState sessionState, ZendeNoSource dataSource) {
		super.loadSnapshotData(sessionState, dataSource);

		ViewRegistry registry = getSectionNode();

		// When a snapshot file is loaded, the live MBeans browser node is removed, so that only
		// the restored snapshots show under this section.
		NavigationNode sectionNode = registry.findNode(section);
		if (sectionNode != null) {
			registry.removeNode(sectionNode);
		}

		refreshSectionNode();

		addSnapshotNodes(sessionState.getMBeanSnapshots());
	}

	private void addSnapshotNodes(List<MBeanSnapshotResult.Snapshot> history) {
		for (MBeanSnapshotResult.Snapshot snapshot : history) {
			// Restored nodes are added without being selected. If this section is the current
			// selection, its node is selected again on the event dispatch thread after the
			// insertions.
			addNode(new MBeanNode(snapshot), false);
		}

		ViewRegistry registry = getSectionNode();
		if (registry.getSelectedItem() == this) {
			EdtRunner.run(() -> registry.selectNode(registry.getNode((NavigationItem) this)));
		}
	}
	
	@Override
	public boolean attachModel(DataRequest.EventFilterItem selection) {
		if (this.nodes.isEmpty() && !selection.isComplete()) {
			selection.add(DataCategory.MBEAN);
			return true;
		}
		return !selection.isComplete();
	}

	private void refreshSectionNode() {
		ViewRegistry registry = getSectionNode();
		registry.refreshNode(registry.getNode((NavigationItem) this));
	}

	@Override
	public boolean isMergeSingleTopLevelChildNode() {
		// Always merges in a live session; while a snapshot is open it merges only when there are
		// no snapshot nodes.
		return !this.getMainFrame().getController().isOpeningSnapshot() || this.nodes.isEmpty();
	}

	private void updateSectionNode() {
		ViewRegistry registry = getSectionNode();
		if (registry.findNode(section) == null) {
			registry.insert(section, registry.getNode((NavigationItem) this));
		}
		refreshSectionNode();
	}

	/**
	 * Synchronized; only a StatusEvent that reports an MBean update triggers a new request.
	 */
	@Override
	public synchronized void onEvent(EventHolder eventHolder) {
		SessionEvent mbeanEvent = eventHolder.getEvent();
		if (mbeanEvent instanceof StatusEvent) {
			StatusEvent status = (StatusEvent) mbeanEvent;
			if (status.isMBeanUpdate()) {
				requestSnapshot();
			}
		}
	}

	/**
	 * Navigation item for a stored snapshot. Its panel is built lazily on first display and shares
	 * the section's snapshot action, and its label is formatted from the snapshot.
	 */
	private class MBeanNode extends ViewItemBase implements SnapshotSource {

		private MBeanSnapshotResult.Snapshot snapshot;

		public MBeanNode(MBeanSnapshotResult.Snapshot snapshot) {
			super("", MBeanSnapshotPanel.class, new LazyContent<>(() -> new MBeanSnapshotPanel(ExportTab.this, ExportTab.this.mbeanFactory, snapshot)));
			this.snapshot = snapshot;
		}

		@Override
		public MBeanSnapshotResult.Snapshot getSnapshot() {
			return this.snapshot;
		}

		@Override
		public String getNodeLabel() {
			return MBeanSnapshotPanel.formatSnapshotTitle(this.snapshot, ExportTab.this.getMainFrame());
		}
	}
}
