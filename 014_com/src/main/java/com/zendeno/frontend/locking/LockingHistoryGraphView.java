/*
 * Lets the user step through recorded lock events in time and shows the graph for the selected
 * instant or range. Incoming or loaded events are sorted by start time, and their start and finite
 * end times feed two navigation sets: all events, and events touching marked threads or monitors.
 * The shared lock field guards the event lists, the time sets and the selection. Navigation
 * buttons, time selection and node marking all reset selectedTime and selectionEnd, rebuild
 * currentEvents from events overlapping that window, and then refresh the header, buttons and
 * history graph asynchronously.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.config.messages.MessageKey;
import com.zendeno.core.comm.data.HistoryMonitorData;
import com.zendeno.core.comm.data.ProfilingResult;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.core.snapshot.Snapshot;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.DurationFormatter;
import com.zendeno.frontend.marking.MarkNodesAction;
import com.zendeno.frontend.marking.MoveToEventAction;
import com.zendeno.frontend.marking.RemoveMarkAction;

import d.j.gt;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class LockingHistoryGraphView extends LockingGraphViewBase
{
	/**
	 * One MoveToEventAction per scope and per button, all created in the constructor.
	 */
	private EnumMap<EventScope, EnumMap<NavigationButton, MoveToEventAction>> navigationButtons = new EnumMap<>(EventScope.class);
	/**
	 * -1 means nothing is selected yet; it is set equal to selectionEnd for a single instant and
	 * below it for a range.
	 */
	private Long selectedTime = -1L;
	private Long selectionEnd = -1L;

	private final Object lock = new Object();

	private List<MonitorEntry> lockingEvents = new ArrayList<>();
	/**
	 * Start times, plus every end time that is not Long.MAX_VALUE, of received events. It is
	 * cleared only by reset, so times from earlier batches stay navigable.
	 */
	private SortedSet<Long> eventTimes = new TreeSet<>();

	private Set<InterestKey> interestFilters = new HashSet<InterestKey>();
	private SortedSet<Long> interestTimes = new TreeSet<>();

	private MarkNodesAction navigationPanel;
	private RemoveMarkAction interestAction;

    /**
     * Static, so the explanatory notice appears once for all instances of this view.
     */
    private static boolean interestNoticeShown = false;

	public LockingHistoryGraphView(LockingHistoryMonitor view)
	{
		super(view);

		this.navigationPanel = new MarkNodesAction(this);
		this.interestAction = new RemoveMarkAction(this);

		createButtons();

		addConfigurator(new CurrentToolbarConfigurator(this));

		setInteractive(true);
	}

	public void installButtons(JComponent pane)
	{
		for (EnumMap<NavigationButton, MoveToEventAction> enumMap : navigationButtons.values()) {
			for (MoveToEventAction action : enumMap.values()) {
				ActionBinder.bindAction(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, pane, action);
			}
		}
	}

	public EnumMap<NavigationButton, MoveToEventAction> getButtons(EventScope scope)
	{
		return navigationButtons.get(scope);
	}

	public LockingHistoryMonitor getMonitor()
	{
		return (LockingHistoryMonitor) super.getView();
	}

	/**
	 * Scans linearly and returns the first event of the waiting thread whose half-open span
	 * [start, end) holds the time. For an event from 100 to 200, times 100 and 199 match and 200
	 * does not. Returns null when nothing matches.
	 */
	public LockStateInfo findEventAt(long threadId, long time)
	{
		for (MonitorEntry entry : lockingEvents) {
			if (entry.getWaitingThreadId() == threadId && entry.getTime() <= time && entry.getEndTime() > time)
				return new LockStateInfo(entry.isBlocked() ? LockState.BLOCKED : LockState.WAITING, entry);
		}
		return null;
	}

	@Override
	public void reset()
	{
		super.reset();

		interestFilters.clear();
		currentEvents.clear();
		lockingEvents.clear();
		eventTimes.clear();
		interestTimes.clear();
		selectedTime = selectionEnd = -1L;
		getMonitor().getGraphView().getTimeline().clear();
		refreshViews();
	}

	@Override
	public void onProfilingData(ProfilingResult result)
	{
		HistoryMonitorData data = (HistoryMonitorData) result;
		// Assigned outside the lock.
		dataTime = data.getTime();

		synchronized (lock) {
			lockingEvents.removeIf(entry -> entry.getDuration() == Integer.MAX_VALUE);
			lockingEvents.clear();
			data.readLockingEvents(lockingEvents, true);
			// Sorting by time keeps the event list in start order for the scans below.
			lockingEvents.sort(MonitorEntry.BY_TIME);
			for (MonitorEntry entry : lockingEvents) {
				eventTimes.add(entry.getTime());

				// Ongoing events carry Long.MAX_VALUE as their end, which is kept out of the
				// navigation set.
				if (entry.getEndTime() < Long.MAX_VALUE)
					eventTimes.add(entry.getEndTime());
			}

			rebuildInterestEvents();
			// With no selection yet, the call steps forward from tailSet(0) to the first event
			// time, if there is one.
			if (selectedTime == -1L) {
				stepForward(eventTimes, false);
				refreshDisplay();

				SwingUtilities.invokeLater(() -> getMonitor().refreshHistory());
			}
			else {
				refreshViews();
				getMonitor().refreshEvents();
			}
		}
	}

	@Override
	public void exportGraph(PrintWriter pw, File parent)
	{
		// Only a single-instant selection is exported; a range exports nothing.
		if (selectionEnd.equals(selectedTime)) {
			super.exportGraph(pw, parent);
		}
	}

	@Override
	protected String getTitle()
	{
		return "Locking history graph";
	}

	private void createButtons()
	{
		for (EventScope scope : EventScope.values()) {
			navigationButtons.put(scope, createButtonRow(scope));
		}
	}

	private EnumMap<NavigationButton, MoveToEventAction> createButtonRow(EventScope scope)
	{
		EnumMap<NavigationButton, MoveToEventAction> buttonSet = new EnumMap<>(NavigationButton.class);

		for (NavigationButton button : NavigationButton.values()) {
			buttonSet.put(button, new MoveToEventAction(this, scope, button));
		}

		return buttonSet;
	}

	public void navigate(EventScope scope, NavigationButton button)
	{
		synchronized (lock) {
			SortedSet<Long> eventTimes = getEventsFor(scope);
			// A left-side button steps backward. atEnd jumps to the first or last time instead of
			// the neighbouring one.
			if (button.getSide() == Side.LEFT) {
				stepBackward(eventTimes, button.isAtEnd());
			}
			else {
				stepForward(eventTimes, button.isAtEnd());
			}

			refreshDisplay();
		}

		// The display refresh and the timeline update run after the lock is released.
		refreshViews();
		updateMonitorSelection();
	}

	private void updateMonitorSelection()
	{
		HistoryGraph graph = getMonitor().getGraphView();
		graph.setSelectedTime(selectedTime.longValue());
		graph.refresh();
	}

	public SortedSet<Long> getEventsFor(EventScope scope)
	{
		switch (scope) {
			case ALL:
				return eventTimes;

			case INTEREST:
				return interestTimes;

			default:
				// Only the two existing scopes are handled; any other value throws.
				throw new RuntimeException(scope.toString());
		}
	}

	private int countEvents(EventScope scope)
	{
		return getEventsFor(scope).size();
	}

	private int countEventsBefore(EventScope scope)
	{
		// headSet excludes selectedTime, so this counts the times strictly earlier than the
		// selection start.
		return getEventsFor(scope).headSet(selectedTime).size();
	}

	private boolean isAtSelection(EventScope scope)
	{
		// True only for a single instant that lies exactly on one of the scope's event times.
		return selectedTime.equals(selectionEnd) && getEventsFor(scope).contains(selectedTime);
	}

	public long getSelectedTime()
	{
		return selectedTime;
	}

	public Long getSelectionEnd()
	{
		return selectionEnd;
	}

	/**
	 * A single instant is stored as a range whose start equals its end.
	 */
	public void selectTime(long time)
	{
		selectRange(time, time);
		updateMonitorSelection();
	}

	public void selectRange(long start, long end)
	{
		synchronized (lock) {
			selectedTime = start;
			selectionEnd = end;
			rebuildLockingEvents();
			refreshViews();
		}
		refreshDisplay();
	}

	public Object getLock()
	{
		return lock;
	}

	private void stepForward(SortedSet<Long> eventTimes, boolean end)
	{
		synchronized (lock) {
			if (end) {
				// last() throws on an empty set, so the set must hold at least one time when end
				// is true.
				selectedTime = eventTimes.last();
			}
			else {
				// The search starts after selectionEnd, so a range jumps past its own end. With
				// times {100, 200, 300} and the range 100–250, the next time is 300.
				SortedSet<Long> tailSet = eventTimes.tailSet(selectionEnd + 1);
				if (tailSet.size() == 0)
					return;
				selectedTime = tailSet.first();
			}

			selectionEnd = selectedTime;
			rebuildLockingEvents();
			refreshViews();
		}
	}

	private void stepBackward(SortedSet<Long> eventTimes, boolean end)
	{
		synchronized (lock) {
			if (end) {
				selectedTime = eventTimes.first();
			}
			else {
				// With times {100, 200, 300} and selection 200, the previous time is 100. When
				// nothing is earlier, the selection is left unchanged.
				SortedSet<Long> headSet = eventTimes.headSet(selectedTime);
				if (headSet.size() == 0)
					return;
				selectedTime = headSet.last();
			}

			selectionEnd = selectedTime;
			rebuildLockingEvents();
			refreshViews();
		}
	}

	private void refreshViews()
	{
		IconLoader.runAsync(() -> {
			synchronized (lock) {
				updateButtons(EventScope.ALL);
				updateButtons(EventScope.INTEREST);
				getMonitor().getGraphView().updateDisplay();
			}
		});
	}

	private void updateButtons(EventScope scope)
	{
		SortedSet<Long> eventTimes = getEventsFor(scope);
		// Counts times strictly before the selection start and strictly after its end. For {100,
		// 200, 300} at 200 this gives 1 and 1, and the header shows 2 / 3.
		int leftCount = eventTimes.headSet(selectedTime).size();
		int rightCount = eventTimes.tailSet(selectionEnd + 1).size();

		getMonitor().getHeader().update(scope, countEventsBefore(scope), countEvents(scope), isAtSelection(scope),
			leftCount, rightCount, selectedTime.longValue(), selectionEnd.longValue());

		EnumMap<NavigationButton, MoveToEventAction> enumMap = navigationButtons.get(scope);
		enumMap.get(NavigationButton.LEFT_END).setEnabled(leftCount > 0);
		enumMap.get(NavigationButton.LEFT).setEnabled(leftCount > 0);
		enumMap.get(NavigationButton.RIGHT).setEnabled(rightCount > 0);
		enumMap.get(NavigationButton.RIGHT_END).setEnabled(rightCount > 0);
	}

	private void rebuildLockingEvents()
	{
		currentEvents.clear();

		InterestKey key = new InterestKey();
		for (MonitorEntry entry : lockingEvents) {
			// Keeps events overlapping the window: they start no later than its end and finish
			// after its start. For the range 200–300, an event from 300 to 400 is kept, while one
			// from 100 to 200 is not. Interest filters narrow the result only for a real range,
			// and only when at least one filter exists.
			if (entry.getTime() <= selectionEnd && entry.getEndTime() > selectedTime) {
				if (selectionEnd.equals(selectedTime) || interestFilters.isEmpty() || matchesInterest(key, entry))
					currentEvents.add(entry);
			}
		}
	}

	private boolean matchesInterest(InterestKey key, MonitorEntry entry)
	{
		// A zero owning thread id is never looked up. keyOf is called on the one key instance
		// passed in for each lookup.
		return interestFilters.contains(key.keyOf(InterestKey.KeyType.MONITOR, entry.getMonitorId()))
			|| interestFilters.contains(key.keyOf(InterestKey.KeyType.THREAD, entry.getWaitingThreadId()))
			|| entry.getOwningThreadId() != 0 && interestFilters.contains(key.keyOf(InterestKey.KeyType.THREAD, entry.getOwningThreadId()));
	}

	@Override
	protected boolean isEnabledByDefault()
	{
		return true;
	}

	@Override
	protected void onActionSelected(d.c.r selectedNode, LinkedHashSet<d.c.r> ancestors, Action action)
	{
		SwingLafUtils.runOnEdt(() -> {
			// Actions other than the two mark actions are ignored.
			if (action instanceof MarkNodesAction)
				markInterestNodes(ancestors);
			else if (action instanceof RemoveMarkAction)
				markInterestNodes(Collections.emptyList());
		});
	}

	private void markInterestNodes(Collection<d.c.r> ancestors)
	{
		// Filters are rebuilt from scratch. Each thread or monitor node among the ancestors is
		// highlighted and added, and every other node is dimmed.
		interestFilters.clear();
		threadNodes.forEach((threadId, node) -> {
			gt cell = graph.l(node);
			if (ancestors.contains(node)) {
				interestFilters.add(new InterestKey(InterestKey.KeyType.THREAD, threadId));
				cell.a(highlightStyle);
			}
			else {
				cell.a(threadDimStyle);
			}
		});

		monitorNodes.forEach((monitorId, node) -> {
			gt cell = graph.l(node);
			if (ancestors.contains(node)) {
				interestFilters.add(new InterestKey(InterestKey.KeyType.MONITOR, monitorId));
				cell.a(highlightStyle);
			}
			else {
				cell.a(monitorDimStyle);
			}
		});

		rebuildInterestEvents();
		// Reselecting the current window re-filters currentEvents against the new interest
		// filters.
		selectRange(selectedTime.longValue(), selectionEnd.longValue());
		refreshViews();
		getMonitor().refreshHistory();

		// The remove action is enabled only while something is marked.
		interestAction.setEnabled(!interestFilters.isEmpty());

        if (!interestNoticeShown) {
            IconLoader.showNotice(this, "Event of interest explained",
                "Please note: Events of interest will include events where a node of interest vanishes from the graph.\n\n"
                + "This means that not all events of interest will have any marked nodes, and some may even be completely empty.",
                JOptionPane.INFORMATION_MESSAGE, MessageKey.NODE_OF_INTEREST_MESSAGE);
            interestNoticeShown = true;
        }
	}

	private void rebuildInterestEvents()
	{
		// Unlike eventTimes, this set is rebuilt only from the events currently held.
		interestTimes.clear();

		InterestKey key = new InterestKey();
		for (MonitorEntry entry : lockingEvents) {
			if (matchesInterest(key, entry)) {
				interestTimes.add(entry.getTime());

				if (entry.getEndTime() < Long.MAX_VALUE)
					interestTimes.add(entry.getEndTime());
			}
		}
	}

	public MarkNodesAction getNavigationPanel()
	{
		return navigationPanel;
	}

	public RemoveMarkAction getInterestAction()
	{
		return interestAction;
	}

	@Override
	public void addInfo(List<ActionDescriptor> actionAdapters)
	{
		super.addInfo(actionAdapters);

		// The current-event line is always added; the interest line is skipped when describeEvents
		// returns null.
		actionAdapters.add(new ActionDescriptor("Current Event", describeEvents(EventScope.ALL, true)));
		String interestTip = describeEvents(EventScope.INTEREST, false);
		if (interestTip != null)
			actionAdapters.add(new ActionDescriptor("Event of interest", interestTip));
	}

	private String formatTime(long time)
	{
		// Shows the time as an offset from the session start, formatted in microseconds.
		return DurationFormatter.formatDuration(time
			- getMonitor().getMonitorsView().getFrame().getController().getStartTime(), true, DurationFormatter.DurationUnit.MICROSECONDS);
	}

	private String describeEvents(EventScope scope, boolean showRange)
	{
		SortedSet<Long> eventTimes = getEventsFor(scope);
		int leftCount = eventTimes.headSet(selectedTime).size();
		int rightCount = eventTimes.tailSet(selectionEnd + 1).size();
		int totalCount = countEvents(scope);

		StringBuilder sb = new StringBuilder();
		// At an exact event the 1-based index is shown, for example "<b>2</b> / 3". With no events
		// the result is null; otherwise counts before and after the selection are shown.
		if (isAtSelection(scope)) {
			sb.append("<b>");
			sb.append(countEventsBefore(scope) + 1);
			sb.append("</b> / ");
			sb.append(totalCount);
		}
		else if (totalCount == 0) {
			return null;
		}
		else {
			sb.append(leftCount);
			sb.append(" before / ");
			sb.append(rightCount);
			sb.append(" after");
		}

		// The time or range is appended only after both selection bounds have become positive.
		if (showRange && selectedTime > 0 && selectionEnd > 0) {
			if (selectedTime.equals(selectionEnd)) {
				sb.append("  [at ");
				sb.append(formatTime(selectedTime));
				sb.append("]");
			}
			else {
				sb.append("  [selected range ");
				sb.append(formatTime(selectedTime));
				sb.append(" to ");
				sb.append(formatTime(selectionEnd));
				sb.append("]");
			}
		}

		return sb.toString();
	}

	public void loadEvents(LoadConnection lc, Snapshot snapshot)
	{
		synchronized (lock) {
			lockingEvents.clear();
			HistoryMonitorData data = lc.getLoadedData();
			// Only the event list is replaced; the time sets are left as they were.
			lockingEvents.addAll(data.getLockingEvents());
			lockingEvents.sort(MonitorEntry.BY_TIME);
		}
	}

	@Override
	protected void setRecording(boolean enabled)
	{
		super.setRecording(enabled);
		navigationPanel.setEnabled(enabled);
		interestAction.setEnabled(!interestFilters.isEmpty());
	}

	@Override
	protected GraphRenderer createRenderer()
	{
		return new LockingRenderer(this);
	}

	@Override
	protected String decorateLabel(String label, long id)
	{
		// The label is bold green when a single instant equal to the id is selected and the view
		// is showing; otherwise it becomes a link carrying the id.
		if (selectedTime.equals(selectionEnd) && selectedTime.equals(id) && isShowing())
			return "<b><font color=#008000>" + label + "</font></b>";
		return "<a href=" + id + ">" + label + "</a>";
	}

	@Override
	public AutoUpdatable getView()
	{
		return getMonitor();
	}

	public enum Side
	{
		LEFT, RIGHT
	}

	public enum NavigationButton
	{
		LEFT_END(Side.LEFT, true, KeyEvent.VK_HOME, "first", "beginning"),
		LEFT(Side.LEFT, false, KeyEvent.VK_LEFT, "previous", "left"),
		RIGHT(Side.RIGHT, false, KeyEvent.VK_RIGHT, "next", "right"),
		RIGHT_END(Side.RIGHT, true, KeyEvent.VK_END, "last", "end");

		private Side side;
		private boolean atEnd;
		private int keyCode;
		private String label;
		private Icon icon;

		private NavigationButton(Side side, boolean atEnd, int keyCode, String label, String iconLabel)
		{
			this.side = side;
			this.atEnd = atEnd;
			this.keyCode = keyCode;
			this.label = label;
			// The icon file name is built from the constant's icon label when the enum is
			// initialised.
			this.icon = IconLoader.loadIcon("navigate_" + iconLabel + "_16.png");
		}

		public Side getSide()
		{
			return side;
		}

		public String getLabel()
		{
			return label;
		}

		public int getKeyCode()
		{
			return keyCode;
		}

		public boolean isAtEnd()
		{
			return atEnd;
		}

		public Icon getIcon()
		{
			return icon;
		}
	}

	public enum EventScope
	{
		ALL(512, "", "No events have been recorded", "Event", new Color(0, 0, 200)),
		INTEREST(640, " in the events of interest", "no nodes of interest have been marked", "Event involving nodes of interest", new Color(200, 0, 0));

		private int mask;
		private String suffix;
		private String emptyMessage;
		private String description;
		private Color color;

		private EventScope(int mask, String suffix, String message, String description, Color color)
		{
			this.mask = mask;
			this.suffix = suffix;
			this.emptyMessage = message;
			this.description = description;
			this.color = color;
		}

		public int getMask()
		{
			return mask;
		}

		public String getSuffix()
		{
			return suffix;
		}

		public String getEmptyMessage()
		{
			return emptyMessage;
		}

		public String getDescription()
		{
			return description;
		}

		public Color getColor()
		{
			return color;
		}
	}
}
