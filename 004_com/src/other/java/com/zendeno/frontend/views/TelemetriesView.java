/*
 * Builds the telemetry section of the navigation tree and keeps its telemetry values in step with
 * the session and with saved snapshots. Fixed telemetries are created once in buildPanels, keyed
 * by TelemetryType, and registered as panels in addChildComponents. Custom telemetries come from
 * the session configuration and live in a name-keyed multimap. rebuildTree removes their nodes,
 * rebuilds the set from the configuration (reusing elements by name and disposing the rest), then
 * reattaches them and restores the selection. JfrRecorder data events queue a refresh on the Swing
 * thread. restoreState sets a flag so that the next refresh rebuilds the tree once more.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.navigation.NavigationModel;
import com.welneria.framework.gui.navigation.NavigationNode;
import com.welneria.framework.gui.navigation.NavigationPanel;
import com.welneria.framework.gui.navigation.NavigationTarget;
import com.welneria.framework.util.Provider;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.backend.telemetry.TelemetryConfig;
import com.zendeno.core.communication.SnapshotSession;
import com.zendeno.core.config.listeners.DataListener;
import com.zendeno.core.config.listeners.ProfilingEvent;
import com.zendeno.core.config.responses.JfrRecorder;
import com.zendeno.core.data.ProgressMonitor;
import com.zendeno.core.data.telemetry.TelemetryData;
import com.zendeno.core.data.telemetry.TelemetryStream;
import com.zendeno.core.data.telemetry.TelemetryType;
import com.zendeno.core.data.telemetry.TelemetryValue;
import com.zendeno.core.events.Capability;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.AvailabilityController;
import com.zendeno.frontend.display.base.DisplayItem;
import com.zendeno.frontend.display.base.elements.DisplayElement;
import com.zendeno.frontend.display.base.elements.ElementModel;
import com.zendeno.frontend.views.telemetry.StatisticsPanel;
import com.zendeno.frontend.views.telemetry.SummaryPanel;
import com.zendeno.frontend.telemetry.TelemetryView;
import com.zendeno.frontend.telemetry2.CustomTelemetriesView;
import com.zendeno.frontend.telemetry2.TelemetryDetailView;
import com.zendeno.frontend.views.telemetry.custom.TelemetryListView;
import com.zendeno.frontend.telemetry.actions.ConfigureTelemetryAction;
import com.zendeno.frontend.telemetry.actions.TelemetryActionMenu;
import com.zendeno.frontend.memory.GcStatisticsPanel;
import com.zendeno.frontend.memory.HeapStatisticsPanel;
import com.zendeno.frontend.views.toolbar.bookmarks.BookmarksView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class TelemetriesView extends ViewContext implements DataListener
{
	public static final String sectionTitle = FrontendMessages.getMessage("telemetries.section.title");

	/**
	 * Returned by getSectionId as this section's identifier.
	 */
	private static final String telemetriesKey = "zendeno.telemetries";

	private static final Icon smallIcon = FrontendUtil.loadImage("telemetry_16.png");
	private static final Icon largeIcon = FrontendUtil.loadImage("telemetry_32.png");

	/**
	 * Insertion order is the order buildPanels adds the telemetries. That is also the order in
	 * which addChildComponents registers the panels and getVisibleTelemetries lists them.
	 */
	private Map<TelemetryType, DisplayElement<MainWindow, ?>> telemetriesByKind = new LinkedHashMap<>(TelemetryType.values().length);
	/**
	 * Only telemetries added with a gate get an entry; getVisibleTelemetries treats a missing
	 * entry as always enabled.
	 */
	private Map<DisplayElement<MainWindow, ?>, AvailabilityController> statusByTelemetry = new HashMap<>();
	/**
	 * Keyed by the config name, not the unique name, so one name can hold several elements;
	 * iteration follows insertion order.
	 */
	private Multimap<String, DisplayElement<MainWindow, ?>> telemetriesByName = LinkedHashMultimap.create();
	private SummaryPanel summaryPanel;
	private CustomTelemetriesView sessionPanel;
	private BookmarksView infoPanel;
	private ConfigureTelemetryAction objectsTab;
	private TelemetryActionMenu recordedObjectsTab;
	/**
	 * Set at the end of restoreState; refreshTelemetries clears it and rebuilds, so one restore
	 * causes exactly one extra rebuild.
	 */
	private boolean initialized;

	public TelemetriesView(MainWindow aMainWindow, FrontendContext anHbContext)
	{
		super(aMainWindow, defaultOptions, anHbContext);
		setTitle(sectionTitle);

		// Only JfrRecorder responses are routed to profilingDataAvailable.
		getMainWindow().getSession().addDataListener(JfrRecorder.class, this);
	}

	public ConfigureTelemetryAction getObjectsTab()
	{
		return objectsTab;
	}

	public TelemetryActionMenu getRecordedObjectsTab()
	{
		return recordedObjectsTab;
	}

	@Override
	public Icon getIcon(boolean isLarge)
	{
		return isLarge ? largeIcon : smallIcon;
	}

	@Override
	public String getSectionId()
	{
		return telemetriesKey;
	}

	@Override
	public void profilingDataAvailable(ProfilingEvent event)
	{
		// Queues the refresh on the Swing event dispatch thread, so the tree rebuild and
		// controller updates run there whatever thread delivers the event.
		SwingUtilities.invokeLater(this::refreshTelemetries);
	}

	@Override
	public void saveState(ProgressMonitor aProgressMonitor)
	{
		// The array is indexed by TelemetryType ordinal: each fixed telemetry writes its current
		// value into the slot of its own type, e.g. the CPU load view into
		// values[CPU_LOAD.ordinal()]. Slots of types with no fixed element keep what the array
		// already held.
		TelemetryValue[] values = aProgressMonitor.getTelemetryValues();

		for (DisplayElement telemetry : telemetriesByKind.values())
		{
			TelemetryValue value = telemetry.getCurrentTelemetry();
			values[value.getType().ordinal()] = value;
		}

		// Custom telemetries are saved in multimap order; the cast matches the one
		// attachTelemetries applies to these same elements.
		List<TelemetryData> telemetries = new ArrayList<>();
		for (DisplayElement telemetry : telemetriesByName.values())
		{
			telemetries.add((TelemetryData) telemetry.getTelemetry());
		}
		aProgressMonitor.setCustomTelemetries(telemetries);
	}

	@Override
	public void restoreState(ProgressMonitor aProgressMonitor, SnapshotSession aSnapshotSession)
	{
		TelemetryValue[] values = aProgressMonitor.getTelemetryValues();
		// Index i is mapped back through TelemetryType.values()[i], so the array must be no longer
		// than the number of types. Indices with no fixed element are skipped.
		for (int i = 0; i < values.length; i++)
		{
			TelemetryValue value = values[i];

			DisplayElement<MainWindow, ?> telemetry = telemetriesByKind.get(TelemetryType.values()[i]);
			if (telemetry != null)
			{
				TelemetryValue telemetryValue = telemetry.getCurrentTelemetry();
				// A blank monitor clears each fixed value and does not refresh the display;
				// otherwise the saved value is copied in and shown.
				if (aProgressMonitor.isBlank())
				{
					telemetryValue.clear();
				}
				else
				{
					telemetryValue.copyFrom(value);
					telemetry.refreshDisplay();
				}
			}
		}

		// The rebuild runs before custom values are restored, so the custom elements for the
		// current configuration exist when findTelemetryByName looks them up.
		rebuildTree();

		if (!aProgressMonitor.isBlank())
		{
			// A null list means nothing to restore. Saved entries whose name matches no current
			// custom telemetry are dropped silently.
			List<TelemetryData> telemetries = aProgressMonitor.getCustomTelemetries();
			if (telemetries != null)
			{
				for (TelemetryData telemetryData : telemetries)
				{
					DisplayElement<MainWindow, ?> telemetry = findTelemetryByName(telemetryData.getName());
					if (telemetry != null)
					{
						telemetry.getCurrentTelemetry().copyFrom(telemetryData);
						telemetry.refreshDisplay();
					}
				}
			}
		}
		initialized = true;
	}

	public Set<DisplayElement<MainWindow, ?>> getVisibleTelemetries()
	{
		// For a live session, the refresh runs first so that gate controllers reflect the
		// session's current capabilities before filtering.
		if (getMainWindow().getSession().isActive())
		{
			refreshTelemetries();
		}

		// Fixed telemetries are included only if they are visible in this view and their gate, if
		// any, is enabled. Custom ones are always appended after them.
		Set<DisplayElement<MainWindow, ?>> telemetries = new LinkedHashSet<>();
		for (DisplayElement telemetry : telemetriesByKind.values())
		{
			AvailabilityController controller = statusByTelemetry.get(telemetry);
			if (telemetry.getVisibility().isVisibleIn(this) && (controller == null || controller.isCurrentlyEnabled()))
			{
				telemetries.add(telemetry);
			}
		}

		telemetries.addAll(telemetriesByName.values());
		return telemetries;
	}

	private void refreshTelemetries()
	{
		// Clearing the flag first confines the post-restore rebuild to one call; later refreshes
		// only update the gates.
		if (initialized)
		{
			initialized = false;
			rebuildTree();
		}

		// Re-evaluates every capability gate, including on calls where no rebuild happened.
		for (AvailabilityController status : statusByTelemetry.values())
		{
			status.update();
		}
	}

	/**
	 * Linear search on the data model's name, which attachTelemetries sets to the config's unique
	 * name; it returns the first match, or null.
	 */
	private DisplayElement<MainWindow, ?> findTelemetryByName(String aName)
	{
		for (DisplayElement telemetry : telemetriesByName.values())
		{
			if (telemetry.getTelemetry().getName().equals(aName))
			{
				return telemetry;
			}
		}
		return null;
	}

	@Override
	public List<DisplayItem<MainWindow>> getActions()
	{
		// infoPanel is created in buildPanels, so it is null if this runs before the panels are
		// built.
		List<DisplayItem<MainWindow>> actions = super.getActions();
		actions.add(infoPanel);
		return actions;
	}

	@Override
	public List<? extends Provider<DisplayItem<MainWindow>>> getMenuItems()
	{
		// Copies the inherited items into a new list so that the bookmarks view can be appended.
		List<Provider<DisplayItem<MainWindow>>> items = new ArrayList<>(super.getMenuItems());
		items.add(infoPanel);
		return items;
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();
		// Both actions are enabled and disabled by updateEnabledState and disableControls, which
		// assume they already exist.
		objectsTab = new ConfigureTelemetryAction(this);
		recordedObjectsTab = new TelemetryActionMenu(this);
	}

	@Override
	protected void buildPanels()
	{
		super.buildPanels();

		// These options apply only to object statistics and recorded throughput; every other fixed
		// telemetry uses defaultOptions.
		ViewOptions options = new ViewOptions();
		options.setShowTelemetryOptions(true);

		ProfilingSession session = getMainWindow().getSession();

		summaryPanel = new SummaryPanel(this);
		addTelemetry(new HeapStatisticsPanel(this));
		// Restricted mode drops object statistics entirely and shows class and thread statistics
		// as plain TelemetryViews instead of StatisticsPanels.
		if (!isRestricted())
		{
			addTelemetry(new StatisticsPanel(this, TelemetryType.OBJECT_STATISTICS.create(session), options));
		}
		addTelemetry(new TelemetryView(this, TelemetryType.RECORDED_THROUGHPUT.create(session), options));
		// GC activity and CPU load are gated on session capabilities, so getVisibleTelemetries
		// hides them when the session lacks the capability.
		addTelemetry(new GcStatisticsPanel(this), new TelemetryGate(Capability.GC_ACTIVITY));
		TelemetryValue classStats = TelemetryType.CLASS_STATISTICS.create(session);
		addTelemetry(isRestricted() ? new TelemetryView(this, classStats, defaultOptions) : new StatisticsPanel(this, classStats, defaultOptions));
		TelemetryValue threadStats = TelemetryType.THREAD_STATISTICS.create(session);
		addTelemetry(isRestricted() ? new TelemetryView(this, threadStats, defaultOptions) : new StatisticsPanel(this, threadStats, defaultOptions));
		addTelemetry(new TelemetryView(this, TelemetryType.CPU_LOAD.create(session), defaultOptions), new TelemetryGate(Capability.CPU_USAGE));

		// The custom-telemetries view is registered in addChildComponents and later shown or
		// hidden by updateOptionalPanel.
		sessionPanel = new CustomTelemetriesView(this);
		infoPanel = new BookmarksView(this);
	}

	private void addTelemetry(DisplayElement<MainWindow, ?> telemetry)
	{
		addTelemetry(telemetry, (AvailabilityController) null);
	}

	private void addTelemetry(DisplayElement<MainWindow, ?> telemetry, AvailabilityController<MainWindow> status)
	{
		// Keyed by the element's telemetry type; adding a second element of the same type replaces
		// the first.
		telemetriesByKind.put(telemetry.getTelemetry().getType(), telemetry);
		if (status != null)
		{
			// The gate is bound to its element before it is stored, so any later update acts on
			// that element.
			status.bind(telemetry);
			statusByTelemetry.put(telemetry, status);
		}
	}

	@Override
	protected void addChildComponents()
	{
		super.addChildComponents();

		// Registration order: summary first, then fixed telemetries in insertion order, then the
		// custom-telemetries view.
		addPanel((NavigationPanel) summaryPanel);
		for (DisplayElement telemetry : telemetriesByKind.values())
		{
			addPanel((NavigationPanel) telemetry);
		}
		addPanel((NavigationPanel) sessionPanel);
	}

	@Override
	public void onActivate()
	{
		super.onActivate();

		// Only custom telemetries are reset; the rebuild then reattaches them, and the summary is
		// flagged to update.
		resetTelemetries();
		rebuildTree();
		summaryPanel.setNeedsUpdate(true);
	}

	@Override
	public void updateEnabledState()
	{
		super.updateEnabledState();

		// A read-only session disables both actions; otherwise both are enabled.
		boolean readOnly = getMainWindow().getSession().isReadOnly();
		objectsTab.setEnabled(!readOnly);
		recordedObjectsTab.setEnabled(!readOnly);
	}

	@Override
	public void disableControls()
	{
		super.disableControls();
		objectsTab.setEnabled(false);
		recordedObjectsTab.setEnabled(false);
	}

	@Override
	public void onDispose()
	{
		super.onDispose();
		// Releases the two views created in buildPanels.
		sessionPanel.dispose();
		infoPanel.dispose();
	}

	private void resetTelemetries()
	{
		for (DisplayElement<?, ?> telemetry : telemetriesByName.values())
		{
			telemetry.reset();
		}
	}

	public void rebuildTree()
	{
		// Captured before any node is removed so it can be restored afterwards; getSelectedNode
		// returns null unless the selection is inside this section.
		NavigationTarget selectedNode = getSelectedNode();

		// Order matters: custom nodes are removed, elements are rebuilt from the configuration and
		// reattached, and the custom-telemetries view is toggled, all before reselecting.
		removeTelemetryNodes();
		attachTelemetries(loadSessionTelemetries());
		updateOptionalPanel();

		if (selectedNode != null)
		{
			selectNode(selectedNode);
		}

		ProfilingSession session = getMainWindow().getSession();
		// New data is requested only from a live, writable session.
		if (session.isActive() && !session.isReadOnly())
		{
			session.requestData();
		}

		// Revalidation of the summary is queued behind the rebuild on the event thread.
		SwingUtilities.invokeLater(() -> summaryPanel.revalidateContent(true));
	}

	private NavigationTarget getSelectedNode()
	{
		NavigationModel treeModel = getTreeModel();
		NavigationNode selectedNode = treeModel.getSelectedNode();
		if (selectedNode != null)
		{
			// A selection in another section yields null, so rebuildTree leaves it untouched.
			NavigationNode telemetriesNode = treeModel.findSectionNode(TelemetriesView.class);
			return selectedNode.getSectionNode() == telemetriesNode ? selectedNode.getTarget() : null;
		}
		return null;
	}

	private void selectNode(NavigationTarget selectedNode)
	{
		NavigationModel treeModel = getTreeModel();
		NavigationNode telemetriesNode = treeModel.findSectionNode(TelemetriesView.class);
		// Fallbacks, in order: the same target; a child of this section with the same node name
		// (e.g. a custom telemetry whose element was recreated under the same name); otherwise the
		// section's last child.
		if (treeModel.containsTarget(selectedNode))
		{
			treeModel.selectTarget(selectedNode);
		}
		else if (treeModel.hasChild(selectedNode.getNodeName(), telemetriesNode))
		{
			treeModel.selectNode(treeModel.getChild(selectedNode.getNodeName(), telemetriesNode));
		}
		else
		{
			treeModel.selectNode((NavigationNode) telemetriesNode.getLastChild());
		}
	}

	private void removeTelemetryNodes()
	{
		NavigationModel treeModel = getTreeModel();
		// Only the tree nodes are removed; the elements stay in the multimap so that
		// loadSessionTelemetries can reuse them.
		for (DisplayElement telemetry : telemetriesByName.values())
		{
			treeModel.removeNode(treeModel.findNode(telemetry));
		}
	}

	private Map<TelemetryConfig, DisplayElement<MainWindow, ?>> loadSessionTelemetries()
	{
		List<TelemetryConfig> data = getMainWindow().getSessionConf().getTelemetryConfigs();
		Map<TelemetryConfig, DisplayElement<MainWindow, ?>> telemetries = new LinkedHashMap<>();
		for (TelemetryConfig telemetryConfig : data)
		{
			// Example: old multimap {cpu:[A]}, configs [cpu, gc]. cpu reuses A and gc gets a new
			// element; the multimap ends empty, so nothing is disposed.
			DisplayElement reused = takeTelemetry(telemetryConfig.getName(), telemetryConfig.getUniqueName());
			if (reused != null)
			{
				telemetries.put(telemetryConfig, reused);
			}
			else
			{
				telemetries.put(telemetryConfig, createTelemetry(telemetryConfig));
			}
		}

		// telemetries that were not reused are no longer configured
		for (DisplayElement oldTelemetry : telemetriesByName.values())
		{
			oldTelemetry.dispose();
		}
		// attachTelemetries refills the multimap from the returned map.
		telemetriesByName.clear();

		return telemetries;
	}

	private DisplayElement<MainWindow, ?> createTelemetry(TelemetryConfig telemetryConfig)
	{
		ProfilingSession session = getMainWindow().getSession();
		List lines = telemetryConfig.getLines();
		DisplayElement t;
		// Stream configs get a detail view over a TelemetryStream, and others a list view over
		// TelemetryData; both receive the unique name, unit id, label and lines.
		if (telemetryConfig.isStream())
		{
			t = new TelemetryDetailView(this, new TelemetryStream(session, telemetryConfig
					.getUniqueName(), telemetryConfig.getUnit().getId(), telemetryConfig.getLabel(), lines));
		}
		else
		{
			t = new TelemetryListView(this, new TelemetryData(session, telemetryConfig.getUniqueName(), telemetryConfig.getUnit()
					.getId(), telemetryConfig.getLabel(), lines));
		}
		return t;
	}

	// Takes an existing telemetry with the given name, preferring the one with the same unique name
	private DisplayElement<MainWindow, ?> takeTelemetry(String aName, String aUniqueName)
	{
		// Guava's get returns a live view, so removing from it removes the element from the
		// multimap and protects it from the disposal in loadSessionTelemetries.
		Collection<DisplayElement<MainWindow, ?>> telemetries = telemetriesByName.get(aName);
		if (telemetries.isEmpty())
		{
			return null;
		}

		for (DisplayElement<MainWindow, ?> telemetry : telemetries)
		{
			// Example: elements named cpu#1 and cpu#2 under cpu. Unique name cpu#2 takes the
			// second; cpu#3 matches neither and takes the first.
			if (telemetry.getName().equals(aUniqueName))
			{
				telemetries.remove(telemetry);
				return telemetry;
			}
		}

		Iterator<DisplayElement<MainWindow, ?>> iterator = telemetries.iterator();
		DisplayElement<MainWindow, ?> template = iterator.next();
		iterator.remove();
		return template;
	}

	private void attachTelemetries(Map<TelemetryConfig, DisplayElement<MainWindow, ?>> telemetries)
	{
		NavigationModel treeModel = getTreeModel();
		NavigationNode telemetriesNode = treeModel.findSectionNode(TelemetriesView.class);
		for (Map.Entry<TelemetryConfig, DisplayElement<MainWindow, ?>> entry : telemetries.entrySet())
		{
			DisplayElement<MainWindow, ?> telemetry = entry.getValue();
			TelemetryConfig telemetryConfig = entry.getKey();
			// Reused elements receive the config's current unique name and lines, then refresh
			// their content and rebuild their model.
			TelemetryData dataModel = ((TelemetryData) telemetry.getTelemetry());
			dataModel.setName(telemetryConfig.getUniqueName());
			dataModel.setLines(telemetryConfig.getLines());
			telemetry.updateContent();
			((ElementModel) telemetry.getElementModel()).rebuild();

			// Reused elements are already panels, so only newly created ones are added; every
			// element gets a fresh node, in config order.
			telemetriesByName.put(telemetryConfig.getName(), telemetry);
			if (!getPanels().contains(telemetry))
			{
				addPanel((NavigationPanel) telemetry);
			}
			treeModel.addNode(telemetry, telemetriesNode);
		}
	}

	private void updateOptionalPanel()
	{
		// The custom-telemetries view shows only outside restricted mode and when no custom
		// telemetry is configured. The early return avoids adding or removing it twice.
		boolean show = !isRestricted() && getMainWindow().getSessionConf().getTelemetryConfigs().isEmpty();
		if (getPanels().contains(sessionPanel) == show)
		{
			return;
		}

		NavigationModel treeModel = getTreeModel();
		NavigationNode telemetriesNode = treeModel.findSectionNode(TelemetriesView.class);
		if (show)
		{
			addPanel((NavigationPanel) sessionPanel);
			treeModel.addNode(sessionPanel, telemetriesNode);
		}
		else
		{
			removePanel(sessionPanel);
			treeModel.removeNode(treeModel.findNode(sessionPanel));
		}
	}

	private NavigationModel getTreeModel()
	{
		return getMainWindow().getNavigationPane().getModel();
	}

	/**
	 * Enables its bound telemetry only while the session reports the given capability; the check
	 * reruns on every update call.
	 */
	private static class TelemetryGate extends AvailabilityController<MainWindow>
	{
		private Capability capability;

		private TelemetryGate(Capability aCapability)
		{
			capability = aCapability;
		}

		@Override
		protected boolean isAvailable()
		{
			return ((MainWindow) getTarget().getMainWindow()).getSession().hasCapability(capability);
		}
	}
}
