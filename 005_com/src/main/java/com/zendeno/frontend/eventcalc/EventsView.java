/*
 * Filterable table view of recorded event items (IItem) with companion tabs for hot spots, call
 * tree, timeline and one histogram page per quantity column. A refresh runs the event query as a
 * background task on splitPane, then applyData rebuilds the shared hot-spot type model, loads
 * rows, restores the previous selection and rebuilds the selector bar's tabs. typeModel and
 * viewsByType carry state across refreshes, so a chosen hot-spot type and existing histogram pages
 * survive when their accessor key reappears. buildComponents must run before layoutComponents, and
 * layoutComponents before any refresh, because each step uses fields the previous one sets. Helper
 * methods convert event quantities to microseconds relative to the recording start and format
 * event counts for display.
 */
package com.zendeno.frontend.eventcalc;

import com.welneria.framework.gui.ValueHolder;
import com.welneria.framework.gui.nodes.IconEntry;
import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.jfr.RequestDispatcher;
import com.zendeno.core.jfr.stack.StackModel.MethodDescCache;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.HistogramColumn;
import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.settings3.JfrEventsSettingsDialog;
import com.zendeno.frontend.d.display.ImageFilterPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.ui.panels.table.filter.FilterTableView;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.views.common.events.EventIcons;
import com.zendeno.frontend.events.EventsViewSelectorBar;
import com.zendeno.frontend.events.GraphBuilder;
import com.zendeno.frontend.views.common.events.ViewDetacher;
import com.zendeno.frontend.views.jfr.BackgroundDataTask;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.views.jfr.JfrSection;
import com.zendeno.frontend.calltree.view.CallTreeController;
import com.zendeno.frontend.calltree.view.EventCountHolder;
import com.zendeno.frontend.calltree.view.EventCountTask;
import com.zendeno.frontend.calltree.view.EventListView;
import com.zendeno.frontend.calltree.view.HotSpotsContainerView;
import com.zendeno.frontend.calltree.view.HotspotTypePanel;
import com.zendeno.frontend.calltree.view.filter.AbstractStackFilter;
import com.zendeno.frontend.calltree.view.filter.CallStackFilter;
import com.zendeno.frontend.calltree.view.filter.HotSpotFilter;
import com.zendeno.frontend.columns.BaseColumn;
import com.zendeno.frontend.histogram.HistogramPage;
import com.zendeno.frontend.eventtimeline.EventTimelineLoader;
import com.zendeno.frontend.eventtimeline.EventTimelineResult;
import com.zendeno.frontend.eventtimeline.EventTimelineView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.icons.CallTreeIcons;
import com.zendeno.frontend.views.probes.icons.HotSpotIcons;
import com.zendeno.frontend.views.probes.icons.TimeLineIcons;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.JfrEventsSettings;
import com.zendeno.view.settings.JfrHotspotsSettings;
import com.zendeno.view.settings.ScaleSettings;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.TimeScale;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;

import org.openjdk.jmc.common.IMCStackTrace;
import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.QuantityConversionException;
import org.openjdk.jmc.common.unit.UnitLookup;

public class EventsView extends FilterTableView
{

	private JfrEventBrowserView host;
	private EventsViewSelectorBar selectorBar;
	private EventListView listView;
	private IconEntry<HotSpotsContainerView> hotSpotsTab;
	private IconEntry<CallTreeController> callTreeTab;
	private IconEntry<EventTimelineView> timeLineTab;
	private DefaultComboBoxModel<HistogramColumn> typeModel;
	/**
	 * Produces the row list that refresh hands to applyData.
	 */
	private EventListCalculation dataQuery;
	/**
	 * Histogram tabs keyed by accessor key; updateViews replaces the whole map, and onActivate
	 * empties it.
	 */
	private Map<IAccessorKey<?>, IconEntry<HistogramPage>> viewsByType = new HashMap<>();
	/**
	 * Differs from filteredEventsCollector only in the filter returned by getFilter;
	 * calculateFilteredEvents chooses between the two.
	 */
	private EventCountTask eventsCollector;
	private EventCountTask filteredEventsCollector;
	private EventTimelineLoader statsCollector;
	/**
	 * Background task runner created in layoutComponents; refresh fails if called before that.
	 */
	private BackgroundDataTask splitPane;


	public EventsView(final JfrEventBrowserView host)
	{
		super(host.getSection());
		this.host = host;
		setTitle(ProbeMessages.getString("events.view.title"));
	}

	
	@Override
	public JfrSection getParentGroup()
	{
		return (JfrSection) super.getParentGroup();
	}
	
	
	/**
	 * Dropping the histogram entries means the next updateViews builds fresh pages, and the
	 * selector bar stays empty until then.
	 */
	@Override
	public void onActivate()
	{
		super.onActivate();
		viewsByType.clear();
		selectorBar.setViews(Collections.emptyList());
	}
	
	
	public JfrEventBrowserView getHost()
	{
		return host;
	}


	@Override
	protected EventsTableProvider createDataSource()
	{
		return new EventsTableProvider(this);
	}

	
	@Override
	public JfrEventsSettings getSettings()
	{
		return getProfilerSettings().getJfrEventsSettings();
	}


	@Override
	protected void onShown()
	{
		super.onShown();
		refresh(false);
	}


	@Override
	protected EventsTable createTable()
	{
		return new EventsTable(this);
	}


	@Override
	protected EventsTable createSecondaryTable()
	{
		return null;
	}


	/**
	 * Only EventFilter instances are accepted because collectFilters casts each filter's copy to
	 * EventFilter; any other type throws with its class name as the message.
	 */
	@Override
	public void addFilter(final Filter<IItem> filter)
	{
		if (!(filter instanceof EventFilter))
			throw new IllegalArgumentException(filter.getClass().getName());

		super.addFilter(filter);
	}

	
	@Override
	public void onRefresh()
	{
		refresh(false);
	}
	
	
	/**
	 * fromScratch clears the model and rows first and is also passed on as supressAnimation, which
	 * makes updateViews refresh each view directly.
	 */
	public void refresh(boolean fromScratch)
	{
		if (fromScratch)
		{
			resetModel();
			EventsTable table = (EventsTable) getTableModel();
			table.clearRows();
		}

		EventsTable table = (EventsTable) getTableModel();
		// Selection is captured as item objects, not indices, because the row order changes once
		// new rows arrive.
		List<IItem> selected = Arrays.stream(getTable().getSelectedRows()).mapToObj(table::getRow).collect(Collectors.toList());
		splitPane.whenDone(dataQuery.startQuery(splitPane),
				result -> applyData(result.getKeys(), selected, result.isExpanded(), fromScratch));
	}


	/**
	 * The type model is rebuilt before anything else so the list view, and the hot-spot and
	 * call-tree views once their holders are ready, all share the same combo model; row
	 * replacement and selection restore are deferred through runLater.
	 */
	private void applyData(List<IItem> rows, List<IItem> selected, boolean expanded, boolean supressAnimation)
	{
		typeModel = createTypeModel();

		applyTypeModel(listView);
		hotSpotsTab.getHolder().onReady(this::applyTypeModel);
		callTreeTab.getHolder().onReady(this::applyTypeModel);
		updateTableState();

		EventsTable table = (EventsTable) getTableModel();
		table.applySort(0, false);

		runLater(() ->
		{
			EventsTable table2 = (EventsTable) getTableModel();
			table2.setUpdating2(expanded);
			table2.setRows(rows);
			table2.fitColumnWidths();

			selected.stream().mapToInt(table2::indexOfRow).forEach(idx ->
			{
				// A negative index means the item is not among the new rows, so that part of the
				// old selection is dropped.
				if (idx >= 0)
					getTable().addRowSelectionInterval(idx, idx);
			});
		});

		updateViews(supressAnimation);
		selectionChanged();
	}


	/**
	 * Logical AND over all filters, stopping at the first miss; an empty list matches every row.
	 */
	public static boolean matchesAll(List<EventFilter> filters, Object[] values)
	{
		for (EventFilter q : filters)
		{
			if (!q.matches(values))
			{
				return false;
			}
		}

		return true;
	}


	/**
	 * A null skipFilter keeps every filter; otherwise filters where isEquivalent(skipFilter) is
	 * true are left out. applyContext is called on each filter's copy() result, never on the
	 * stored filter object.
	 */
	public List<EventFilter> collectFilters(MethodDescCache methodDescCache, Filter<IItem> skipFilter)
	{
		return getFilters().stream()
			.filter(f -> skipFilter == null || !f.isEquivalent(skipFilter))
			.map(f -> {
				EventFilter filter = (EventFilter) f.copy();
				filter.applyContext(methodDescCache);
				return filter;
			})
			.collect(Collectors.toList());
	}


	private void applyTypeModel(HotspotTypePanel view)
	{
		view.setTypeModel(typeModel);
	}


	/**
	 * Keeps the previously chosen type when a new column has the same accessor key instance
	 * (compared with ==); otherwise it falls back to EVENT_COUNT, which is always the first entry.
	 * For example, if a duration column was selected and still exists, it stays selected; if it
	 * vanished, event count is selected. The field is read here before applyData overwrites it
	 * with the returned model.
	 */
	private DefaultComboBoxModel<HistogramColumn> createTypeModel()
	{
		Object previous = typeModel != null ? typeModel.getSelectedItem() : null;

		EventsTable table = (EventsTable) getTableModel();
		// reset runs before getQuantityColumns, so the columns reflect the table's current state.
		table.reset();

		List<HistogramColumn> columns = table.getQuantityColumns();
		IAccessorKey<?> previousType = previous != null ? ((HistogramColumn) previous).getAccessorKey() : null;
		HistogramColumn newPrevious = HistogramColumn.EVENT_COUNT;

		DefaultComboBoxModel<HistogramColumn> typeModel = new DefaultComboBoxModel<>();
		typeModel.addElement(HistogramColumn.EVENT_COUNT);

		for (HistogramColumn type : columns)
		{
			typeModel.addElement(type);

			if (type.getAccessorKey() == previousType)
				newPrevious = type;
		}

		typeModel.setSelectedItem(newPrevious);

		return typeModel;
	}


	/**
	 * Tab order is list, hot spots and call tree (only when rows have stack traces), then
	 * timeline, then one histogram tab per quantity column in column order.
	 */
	private void updateViews(boolean supressAnimation)
	{
		List<Node2> views = new ArrayList();

		if (((EventsTable) getTableModel()).hasStackTrace())
		{
			views.add(listView);
			views.add(hotSpotsTab);
			views.add(callTreeTab);
		}

		views.add(timeLineTab);

		Map<IAccessorKey<?>, IconEntry<HistogramPage>> newViewsByType = new HashMap<>();

		for (HistogramColumn descriptor : ((EventsTable) getTableModel()).getQuantityColumns())
		{
			IconEntry<HistogramPage> entry = getOrCreateEntry(descriptor);
			newViewsByType.put(descriptor.getAccessorKey(), entry);
			views.add(entry);
		}

		// views of quantity columns that no longer exist are detached
		for (IconEntry<HistogramPage> entry : viewsByType.values())
		{
			if (!newViewsByType.containsValue(entry))
			{
				entry.getHolder().ifPresent(ImageFilterPanel::detachView);
			}
		}

		viewsByType = newViewsByType;

		if (supressAnimation)
		{
			for (Node2 node : views)
			{
				// Nodes that are themselves RefreshableView, such as a list view implementing it,
				// are refreshed directly; IconEntry nodes are refreshed only if their view has
				// already been created.
				if (node instanceof RefreshableView)
				{
					((RefreshableView) node).refreshView();
				}
				else if (node instanceof IconEntry && RefreshableView.class.isAssignableFrom(node.getItemClass()))
				{
					asRefreshable(node).getHolder().ifPresent(RefreshableView::refreshView);
				}
			}
		}

		selectorBar.setViews(views);
	}


	/**
	 * The unchecked cast is only reached after isAssignableFrom has confirmed the entry's item
	 * class.
	 */
	@SuppressWarnings("unchecked")
	private static IconEntry<RefreshableView> asRefreshable(Node2 node)
	{
		return (IconEntry<RefreshableView>) node;
	}


	/**
	 * Reuses the entry for an accessor key that is already known; a new entry gets a supplier for
	 * its HistogramPage and is stored by updateViews, not here.
	 */
	private IconEntry<HistogramPage> getOrCreateEntry(HistogramColumn descriptor)
	{
		IconEntry<HistogramPage> existingView = viewsByType.get(descriptor.getAccessorKey());

		if (existingView != null)
			return existingView;

		return new IconEntry<>(descriptor.getDescribable().getName(), EventIcons.ICON,
			HistogramPage.class, () -> new HistogramPage(this, descriptor));
	}


	@Override
	protected boolean hasSecondaryTable()
	{
		return false;
	}


	@Override
	protected void layoutComponents()
	{
		// super.layoutComponents runs before the selector bar is filled and splitPane is created,
		// which refresh depends on.
		super.layoutComponents();

		selectorBar.setViews(getViews());
		selectorBar.addView(listView);

		splitPane = BackgroundDataTask.createEnabled(this, "splitPaneEnabled");
	}


	@Override
	protected void buildComponents()
	{
		super.buildComponents();

		listView = new EventListView(this);
		// Each tab receives a supplier for its view instead of a constructed instance.
		hotSpotsTab = new IconEntry<>(FrontendMessages.getMessage("top.level.view.type.hot.spots"), HotSpotIcons.ICON,
			HotSpotsContainerView.class, () -> new HotSpotsContainerView(this));
		callTreeTab = new IconEntry<>(FrontendMessages.getMessage("top.level.view.type.call.tree"), CallTreeIcons.ICON,
			CallTreeController.class, () -> new CallTreeController(this));
		timeLineTab = new IconEntry<>(ProbeMessages.getString("probe.time.line.action"), TimeLineIcons.ICON,
			EventTimelineView.class, () -> new EventTimelineView(this));
		selectorBar = new EventsViewSelectorBar();
		dataQuery = new EventListCalculation(this);
		eventsCollector = new EventCountTask(this)
		{
			@Override
			protected Filter<IItem> getFilter()
			{
				return CallStackFilter.EMPTY;
			}
		};
		filteredEventsCollector = new EventCountTask(this)
		{
			@Override
			protected Filter<IItem> getFilter()
			{
				return HotSpotFilter.EMPTY;
			}
		};
		statsCollector = new EventTimelineLoader(this);
	}
	
	
	@Override
	protected boolean usesSplitPane()
	{
		return true;
	}


	@Override
	protected void bindListeners()
	{
		super.bindListeners();

		getTable().getSelectionModel().addListSelectionListener((event) ->
		{
			// Selection events raised while the view is updating are ignored, so row replacement
			// does not trigger selectionChanged for every change.
			if (!isUpdating())
				selectionChanged();
		});

		getTable().addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent event)
			{
				// Focusing the table switches the host to the general events settings tab.
				host.applyMode(JfrEventsSettingsDialog.EventTab.GENERAL);
			}
		});
	}


	@Override
	protected void selectionChanged()
	{
		super.selectionChanged();

		// Runs after the inherited handling, so the list view leaves its updating state only once
		// the base selection work is done.
		listView.setUpdating(false);
	}


	@Override
	public boolean usesSelection()
	{
		return true;
	}


	@Override
	protected void columnWidthChanged(ColumnBase column, int width)
	{
		super.columnWidthChanged(column, width);

		// Widths are persisted per column identifier and the config is saved asynchronously on
		// every change.
		String id = ((BaseColumn) column).getIdentifier3();
		getSettings().setColumnWidth(id, width);
		ConfigManager.getInstance().saveAsync();
	}


	@Override
	public boolean hasTotalLineTable()
	{
		return true;
	}


	/**
	 * Valid only after applyData has built typeModel; before that typeModel is null.
	 */
	public HistogramColumn getHotSpotType()
	{
		return (HistogramColumn) typeModel.getSelectedItem();
	}


	public void addDescriptors(List<ItemDescriptor> desc)
	{
		addVisibleDescriptors(desc);
		desc.add(new ItemDescriptor(JfrMessages.getString("hot.spot.type.label"), "hotSpotType", getHotSpotType().getLabel()));
	}


	public void addVisibleDescriptors(List<ItemDescriptor> desc)
	{
		// Entries whose subtitle is "sortedBy" are removed from the visible list.
		fillDescriptors(desc);
		desc.removeIf(item -> item.getSubtitle().equals("sortedBy"));
	}

	
	@Override
	protected void fillDescriptors(List desc)
	{
		super.fillDescriptors(desc);
		
		// Names and identifiers of all selected event types are joined with ", "; the singular
		// label is used only when exactly one type is selected, e.g. two types give a value like
		// "A, B" with the plural label.
		var eventTypes = host.getSelectedAccessors();
		String value = eventTypes.stream().map(e -> e.getDescribable().getName()).collect(Collectors.joining(", "));
		String id = eventTypes.stream().map(e -> e.getDescribable().getIdentifier()).collect(Collectors.joining(", "));
		String label = eventTypes.size() == 1 ? JfrMessages.getString("event.type.label") : JfrMessages.getString("event.types.label"); 
		desc.add(new ItemDescriptor(label, "eventTypes", value, id));
	}


	public List<ObjectLocation> getRowStackTrace(int row)
	{
		EventsTable table = (EventsTable) getTableModel();
		// The row index is resolved to an item, and the host's browser data turns that item's
		// stack trace into frame descriptors.
		IMCStackTrace stack = table.getStackTrace(table.getRow(row));

		List<ObjectLocation> frames = host.getBrowserData().toDescriptors(stack);
		return frames;
	}


	/**
	 * Event count always uses TimeScale.AUTOMATIC; memory columns use the outgoing scale and every
	 * other metric uses the time scale, both looked up by the selected accessors and the column
	 * identifier.
	 */
	public ScaleOption getScaleOption(JfrHotspotsSettings settings)
	{
		HistogramColumn type = getHotSpotType();
		HistogramMetric metrice = type.getMetric();
		var accessors = host.getSelectedAccessors();
		ScaleSettings scales = settings.getScales();

		if (metrice == HistogramMetric.EVENT_COUNT)
		{
			return TimeScale.AUTOMATIC;
		}
		else
		{
			String id = type.getAccessorKey().getIdentifier();

			if (metrice == HistogramMetric.MEMORY)
				return scales.getOutgoingScale(accessors, id);
			else
				return scales.getTimeScale(accessors, id);
		}
	}


	public StatisticsUnit getTimeUnit()
	{
		// Event count falls through to TIME, like every other non-memory metric.
		if (getHotSpotType().getMetric() == HistogramMetric.MEMORY)
			return StatisticsUnit.SIZE;

		return StatisticsUnit.TIME;
	}


	/**
	 * Every selected row adds one to the count, even without frames or value; for example, with
	 * three selected rows where one has no stack and one reads Long.MIN_VALUE, the count is 3 but
	 * only one path is accumulated.
	 */
	public EventCountHolder buildSelectionResult()
	{
		int[] rows = getTable().getSelectedRows();
		HistogramColumn type = getHotSpotType();
		EventCountHolder result = new EventCountHolder();
		long sumCount = 0;

		for (int row : rows)
		{
			sumCount++;

			List<ObjectLocation> frames = getRowStackTrace(row);

			if (frames != null)
			{
				// The frame order is reversed in place before it is passed to
				// GraphBuilder.accumulatePath.
				Collections.reverse(frames);
				long value = type.getValue(((SortableTableModel2) getTableModel()).getRow(row));

				if (value != Long.MIN_VALUE)
					GraphBuilder.accumulatePath(frames, result, value);
			}
		}

		result.setValue5(sumCount);

		return result;
	}


	public CompletableFuture<EventCountHolder> calculateEvents(ProgressListener options)
	{
		return eventsCollector.calculate(options);
	}
	
	
	public CompletableFuture<EventCountHolder> calculateFilteredEvents(ProgressListener options)
	{
		// With no stack filter active, the filtered result equals the unfiltered one, so
		// eventsCollector is used instead.
		if (getFilters().stream().noneMatch(f -> f instanceof AbstractStackFilter))
			return calculateEvents(options);

		return filteredEventsCollector.calculate(options);
	}
	
	
	public CompletableFuture<EventTimelineResult> calculateStats(ProgressListener options)
	{
		return statsCollector.calculate(options);
	}


	/**
	 * A null accessor or a missing quantity yields 0, never the Long.MIN_VALUE sentinel.
	 */
	public long readValue(IMemberAccessor<IQuantity, IItem> accessor, IItem item)
	{
		if (accessor != null)
		{
			IQuantity duration = accessor.getMember(item);
			return toMicrosOrZero(duration);
		}

		return 0L;
	}


	public long toMicrosOrZero(IQuantity timestamp)
	{
		long result = toMicros(timestamp);
		if (result == Long.MIN_VALUE)
			return 0;

		return result;
	}


	/**
	 * Returns Long.MIN_VALUE for a null or sentinel-valued quantity; otherwise epoch nanoseconds
	 * minus the recording start, divided by 1000 with truncation. For example, a start of
	 * 1000000000 and a timestamp of 1005000000 give 5000. A conversion failure prints the stack
	 * trace and returns 0, not the sentinel.
	 */
	public long toMicros(IQuantity timestamp)
	{
		if (timestamp == null)
			return Long.MIN_VALUE;

		try
		{
			if (timestamp.longValue() == Long.MIN_VALUE)
				return Long.MIN_VALUE;

			return ((timestamp.longValueIn(UnitLookup.EPOCH_NS) - getEpochOffset()) / 1000L);
		}
		catch (QuantityConversionException e)
		{
			e.printStackTrace();
		}

		return 0;
	}


	public long getEpochOffset()
	{
		// The subtraction in toMicros assumes this start time is in epoch nanoseconds.
		return getRecording().getStartTime();
	}


	private RequestDispatcher getRecording()
	{
		// Throws NullPointerException when the session has no dispatcher.
		return Objects.requireNonNull(((FrontendContext) getFrontend()).getSession().getDispatcher());
	}


	/**
	 * The suffix appears only when some events lack data; for example, 80 with data and 20 without
	 * give the message for 100 events followed by the with-data note for 80.
	 */
	public String formatCountWithData(long eventsWithData, long eventsWithoutData, boolean withVisibleCount)
	{
		long allEvents = eventsWithData + eventsWithoutData;
		String message = formatCount(allEvents, withVisibleCount);

		if (eventsWithoutData == 0)
			return message;

		message += " (" + JfrMessages.getString("0.with.data", eventsWithData) + ")";

		return message;
	}


	public String formatCount(long allEvents, boolean withVisibleCount)
	{
		if (withVisibleCount)
		{
			// The visible count is the table's current row count; isCutoff switches to the "more
			// than" wording.
			int visibleEvents = ((EventsTable) getTableModel()).getRowCount();

			if (((EventsTable) getTableModel()).isCutoff())
			{
				return JfrMessages.getString("more.than.0.of.1.events", visibleEvents, allEvents);
			}
			else
			{
				return JfrMessages.getString("0.of.1.events", visibleEvents, allEvents);
			}
		}
		else
		{
			return JfrMessages.getString("0.events", allEvents);
		}
	}


	/**
	 * Returns null when no histogram tab exists for the type's accessor key, which is the case for
	 * event count.
	 */
	public ValueHolder<? extends HistogramPage> getViewFor(HistogramColumn type)
	{
		IconEntry<HistogramPage> entry = viewsByType.get(type.getAccessorKey());

		if (entry != null)
			return entry.getHolder();

		return null;
	}

	
	
	@Override
	public void detachView()
	{
		// ifPresent detaches only the tab views that have actually been created, without creating
		// the others.
		super.detachView();
		listView.detach();
		timeLineTab.getHolder().ifPresent(ImageFilterPanel::detachView);
		callTreeTab.getHolder().ifPresent(ViewDetacher::detach);
		hotSpotsTab.getHolder().ifPresent(ViewDetacher::detach);

		for (IconEntry<HistogramPage> entry : viewsByType.values())
		{
			entry.getHolder().ifPresent(ImageFilterPanel::detachView);
		}
	}
	
	
	@Override
	protected ViewPanel getViewPanel()
	{
		return host;
	}

}
