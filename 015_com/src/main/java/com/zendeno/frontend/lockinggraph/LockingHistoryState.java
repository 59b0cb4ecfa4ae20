/*
 * Keeps the recorded lock events for the locking-history view and a selected instant or time
 * range, and rebuilds the graph from the events active in that selection. updateData or loadEvents
 * fill the event list in ID order, and updateData also collects every start and finite end time
 * into allTimes. Marking graph nodes fills markedKeys, and recomputeInterest derives interestTimes
 * from them. navigate, selectTime and selectRange move the selection, recomputeVisible refills the
 * inherited monitors list, and refreshViews pushes counts and button states to the record panel on
 * the EDT. The events, the times and the selection are mostly changed while holding lock2, which
 * getLock exposes.
 */
package com.zendeno.frontend.lockinggraph;

import com.welneria.framework.gui.ComponentLayout;
import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.core.snapshot.AbstractItemData;
import com.zendeno.core.snapshot.SnapshotHeader;
import com.zendeno.core.comm.store.LockEventsSource;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.components.panels.GraphContainer;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.monitor.event.action.MarkNodesAction;
import com.zendeno.frontend.monitor.event.action.MoveToEventAction;
import com.zendeno.frontend.monitor.event.action.RemoveMarkAction;

import d.c.r;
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

public class LockingHistoryState extends MonitorGraphBase
{
	/**
	 * Static, so it is shared by every instance: the explanation dialog in markNodes is shown at
	 * most once per run.
	 */
	private static boolean noticeShown;

	/**
	 * One navigation action for each scope and button pair, so 2 scopes × 4 buttons = 8 actions,
	 * all created by initButtons in the constructor.
	 */
	private EnumMap<Scope,EnumMap<NavigationButton,MoveToEventAction>> buttonsByScope = new EnumMap<>(Scope.class);
	/**
	 * -1 means nothing has been selected yet, and updateData checks for it. Equal start and end
	 * mean a single instant, while different values mean a time range.
	 */
	private Long selectedStart = -1L, selectedEnd = -1L;
	/**
	 * Guards events, the time sets and the selection against the data thread and the EDT touching
	 * them at the same time.
	 */
	private final Object lock2 = new Object();

	private List<ProfileEvent> events = new ArrayList<>();
	/**
	 * Sorted distinct start and finite end times of all events; Scope.ALL navigation steps through
	 * these.
	 */
	private SortedSet<Long> allTimes = new TreeSet<>();

	/**
	 * Keys of the thread and monitor nodes the user marked; this drives interestTimes and the
	 * filtering of ranges.
	 */
	private Set<NodeKey> markedKeys = new HashSet<>();
	private SortedSet<Long> interestTimes = new TreeSet<>();

	private MarkNodesAction markAction = new MarkNodesAction(this);
	private RemoveMarkAction clearAction = new RemoveMarkAction(this);


	public LockingHistoryState(LockingHistoryGraph aLockGraph)
	{
		super(aLockGraph);
		initButtons();
		setToolbar(new HistoryToolbar(this));
		setNavigationEnabled(true);
	}


	/**
	 * Registers all 8 navigation actions of both scopes on the given component through
	 * ComponentLayout.registerKeyAction.
	 */
	public void attachButtons(JComponent parent)
	{
		for (EnumMap<NavigationButton,MoveToEventAction> buttons : buttonsByScope.values())
			for (MoveToEventAction action : buttons.values())
				ComponentLayout.registerKeyAction(1, parent, action);
	}


	public EnumMap<NavigationButton,MoveToEventAction> buttonsFor(Scope aScope)
	{
		return buttonsByScope.get(aScope);
	}


	public LockingHistoryGraph getApp()
	{
		return (LockingHistoryGraph) super.getContainer();
	}


	/**
	 * Clears the marks, the visible monitors, the events and both time sets, and sets the
	 * selection back to -1. The next updateData then picks an initial selection again.
	 */
	@Override
	public void reset()
	{
		super.reset();
		markedKeys.clear();
		monitors.clear();
		events.clear();
		allTimes.clear();
		interestTimes.clear();
		selectedEnd = selectedStart = -1L;
		getApp().getGraphPanel().getTimeline().refresh();
		refreshViews();
	}


	@Override
	public void updateData(AbstractItemData aLockingHistoryData)
	{
		// The snapshot's total time becomes the inherited timestamp before the lock is taken.
		timestamp = ((SnapshotHeader) aLockingHistoryData).getTotalTime();
		synchronized (lock2)
		{
			events.removeIf(e -> (e.getLinkId() == 2147483647L));
			events.clear();
			((SnapshotHeader) aLockingHistoryData).collectItems(events, true);
			// ID order is the order that recomputeVisible and recomputeInterest walk through.
			events.sort(ProfileEvent.BY_ID);
			for (ProfileEvent ev : events)
            {
                allTimes.add(ev.getTime());
                // An end time of Long.MAX_VALUE is not added, so an event that has no finite end
                // contributes only its start time.
                if (ev.getEndTime() < Long.MAX_VALUE)
                    allTimes.add(ev.getEndTime());
            }
            recomputeInterest();
			// With no selection yet, selectLast(..., false) uses tailSet(-1 + 1), so it picks the
			// first time at or after 0. For times {100, 250} that is 100. The timeline refresh is
			// queued on the EDT. Otherwise the current selection is kept and only the views and
			// the graph are refreshed.
			if (selectedStart.longValue() == -1L)
			{
				selectLast(allTimes, false);
				rebuildGraph();
				SwingUtilities.invokeLater(() -> getApp().refreshAsync());
			}
			else
			{
				refreshViews();
				getApp().refreshGraph();
			}
		}
	}


	@Override
	public void exportHtml(PrintWriter aPw, File aOutputFolder)
	{
		// HTML is exported only when a single instant is selected; for a range nothing is written.
		if (selectedEnd.equals(selectedStart))
			super.exportHtml(aPw, aOutputFolder);
	}


	@Override
	protected String getTitle()
	{
		return "Locking history graph";
	}


	private void initButtons()
	{
		for (Scope scope : Scope.values())
			buttonsByScope.put(scope, createButtons(scope));
	}


	private EnumMap<NavigationButton,MoveToEventAction> createButtons(Scope aActiveScope)
	{
		EnumMap<NavigationButton,MoveToEventAction> result = new EnumMap<>(NavigationButton.class);
		for (NavigationButton b : NavigationButton.values())
			result.put(b, new MoveToEventAction(this, aActiveScope, b));
		return result;
	}


	/**
	 * LEFT buttons move to the previous time, or to the first time for LEFT_END. RIGHT buttons
	 * move to the next time, or to the last time for RIGHT_END. The graph is rebuilt under the
	 * lock, while the views and the panel's selected time are updated after the lock is released.
	 */
	public void navigate(Scope aScope, NavigationButton aButton)
	{
		synchronized (lock2)
		{
			SortedSet<Long> times = getTimes(aScope);
			if (aButton.getDirection() == Direction.LEFT)
				selectFirst(times, aButton.isEndButton());
			else
				selectLast(times, aButton.isEndButton());
			rebuildGraph();
		}

		refreshViews();
		updateSelection();
	}


	private void updateSelection()
	{
		HistoryGraphPanel panel = getApp().getGraphPanel();
		panel.setSelectedTime(selectedStart.longValue());
		panel.updateActions();
	}


	/**
	 * Only ALL and INTEREST are mapped; any other value throws a RuntimeException.
	 */
	public SortedSet<Long> getTimes(Scope aScope)
	{
		switch (aScope)
		{
			case ALL:
				return allTimes;
			case INTEREST:
				return interestTimes;
			default:
				throw new RuntimeException(aScope.toString());
		}
	}


	private int countEvents(Scope aScope)
	{
		return getTimes(aScope).size();
	}


	/**
	 * headSet excludes its bound, so this counts the times strictly before the start. For times
	 * {10, 20, 30} and a start of 20 the result is 1.
	 */
	private int countBefore(Scope aScope)
	{
		return getTimes(aScope).headSet(selectedStart).size();
	}


	/**
	 * True only when a single instant is selected and that instant is itself a recorded time of
	 * the scope.
	 */
	private boolean isAtEvent(Scope aScope)
	{
		return selectedStart.equals(selectedEnd) && getTimes(aScope).contains(selectedStart);
	}


	public long getSelectedStart()
	{
		return selectedStart;
	}


	public Long getSelectedEnd()
	{
		return selectedEnd;
	}
	
	
	public void selectTime(long aTimestamp)
	{
		selectRange(aTimestamp, aTimestamp);
		updateSelection();
	}


	/**
	 * recomputeVisible runs under the lock so that monitors matches the new bounds. rebuildGraph
	 * runs after the lock is released.
	 */
	public void selectRange(long aStart, long aEnd)
	{
		synchronized (lock2)
		{
			selectedStart = aStart;
			selectedEnd = aEnd;
			recomputeVisible();
			refreshViews();
		}
		rebuildGraph();

	}


	public Object getLock()
	{
		return lock2;
	}


	private void selectLast(SortedSet<Long> aTimes, boolean aAtEvent)
	{
		synchronized (lock2)
		{
			// true jumps to the last time of the set; false steps to the next time after the
			// selection.
			if (aAtEvent)
			{
				// select last recorded event
				selectedStart = aTimes.last();
			}
			else
			{
				// select next event after current
				SortedSet<Long> ss = aTimes.tailSet(selectedEnd + 1);
				// tailSet(selectedEnd + 1) holds the times strictly after the end of the
				// selection. For times {10, 20, 30} and a selection 10–20 it gives {30}. When
				// nothing is later, the method returns, leaving the selection and the views
				// unchanged.
				if (ss.size() == 0)
					return;
				selectedStart = ss.first();
			}
			selectedEnd = selectedStart;
			recomputeVisible();
			refreshViews();
		}
	}


	private void selectFirst(SortedSet<Long> aTimes, boolean aAtEvent)
	{
		synchronized (lock2)
		{
			// true jumps to the first time of the set; false steps to the last time strictly
			// before selectedStart.
			if (aAtEvent)
			{
				// select first recorded event
				selectedStart = aTimes.first();
			}
			else
			{
				// select previous event before current
				SortedSet<Long> ss = aTimes.headSet(selectedStart);
				// For times {10, 20, 30} and a start of 20, headSet gives {10}, so 10 is selected.
				// When it is empty the selection stays as it is.
				if (ss.size() == 0)
					return;
				selectedStart = ss.last();
			}
			selectedEnd = selectedStart;
			recomputeVisible();
			refreshViews();
		}
	}


	private void refreshViews()
	{
        // Runs on the EDT but still takes lock2, so the counts and the selection it reads belong
        // together.
        EditorUiUtils.runOnEdt(() -> {
		synchronized (lock2)
		{
			refreshScope(Scope.ALL);
			refreshScope(Scope.INTEREST);
			getApp().getGraphPanel().updateView();
		}
        });
	}


	/**
	 * before counts the times strictly before the start, and after counts the times strictly after
	 * the end. At 20 in {10, 20, 30} both are 1, so all four buttons are on. At 30, after is 0, so
	 * RIGHT and RIGHT_END are disabled.
	 */
	private void refreshScope(Scope aScope)
	{
		SortedSet<Long> times = getTimes(aScope);
		int before = times.headSet(selectedStart).size();
		int after = times.tailSet(selectedEnd+1).size();
		getApp().getRecordPanel().showState(aScope, countBefore(aScope), countEvents(aScope), isAtEvent(aScope), before, after, selectedStart.longValue(), selectedEnd.longValue());
		EnumMap<NavigationButton,MoveToEventAction> actions = buttonsByScope.get(aScope);
		actions.get(NavigationButton.LEFT_END).setEnabled(before > 0);
		actions.get(NavigationButton.LEFT).setEnabled(before > 0);
		actions.get(NavigationButton.RIGHT).setEnabled(after > 0);
		actions.get(NavigationButton.RIGHT_END).setEnabled(after > 0);
	}


	private void recomputeVisible()
	{
		monitors.clear();
		NodeKey tmpKey = new NodeKey();
		for (ProfileEvent le : events)
		{
            // An event overlaps the selection when it starts at or before the end and ends after
            // the start. An event 15–25 shows at 20; an event 10–20 does not, because its end 20
            // is not greater than 20.
            if (le.getTime() <= selectedEnd && le.getEndTime() > selectedStart)
			{
				// event matches time range
                if (!selectedEnd.equals(selectedStart) && !markedKeys.isEmpty() && !matchesMarked(tmpKey, le))
                    continue;
				// Marks filter only ranges: at a single instant every overlapping event is kept,
				// even when nodes are marked.
				monitors.add(le);
			}
		}
	}


	private boolean matchesMarked(NodeKey aKey, ProfileEvent le)
	{
        // An event matches when its monitor, its waiting thread or its owning thread is marked. An
        // owning thread id of 0 is not looked up. The one key object is reused across the lookups
        // through set.
        return markedKeys.contains(aKey.set(NodeKey.Kind.MONITOR, le.getMonitorId()))
                || markedKeys.contains(aKey.set(NodeKey.Kind.THREAD, le.getWaitingThreadId()))
                || (le.getOwningThreadId() != 0L && markedKeys.contains(aKey.set(NodeKey.Kind.THREAD, le.getOwningThreadId())));
	}


	@Override
	protected boolean allowsSelection()
	{
		return true;
	}


	/**
	 * Row whose links are drawn in bold green when their timestamp equals the single selected
	 * instant and the view is showing.
	 */
	protected class SelectedEventRow extends EventGroup
	{
		protected SelectedEventRow(ProfileEvent aEntryEvent, ThreadState aState, FrontendContext aContext)
		{
			super(aEntryEvent, aState, aContext);
		}


		@Override
		protected boolean isLinkable()
		{
			return true;
		}


		@Override
		protected String formatLink(String aString, long aTimestamp)
		{
			if (selectedStart.equals(selectedEnd) && selectedStart.equals(aTimestamp) && LockingHistoryState.this.isShowing())
				return "<b><font color=#008000>" + aString + "</font></b>";
			return super.formatLink(aString, aTimestamp);
		}
	}


	protected SelectedEventRow makeRow(ProfileEvent aEntryEvent, ThreadState aState)
	{
		return new SelectedEventRow(aEntryEvent, aState, getFrontendContext());
	}


	@Override
	protected void onActionSelected(r aNode, LinkedHashSet<r> aNodes, Action aAction)
	{
        // Deferred with runLater. Marking uses the selected nodes, while removing passes an empty
        // list, which clears all marks and restores every node's base colour.
        EditorUiUtils.runLater(() -> {
            if (aAction instanceof MarkNodesAction)
                markNodes(aNodes);
            else if (aAction instanceof RemoveMarkAction)
                markNodes(Collections.emptyList());
        });
	}


	private void markNodes(Collection<r> aSelectedNodes)
	{
        markedKeys.clear();

        // threadCache holds the thread nodes: selected ones become THREAD keys drawn in
        // CYCLE_NODE_COLOR, and the others go back to THREAD_NODE_COLOR.
        threadCache.forEach((id, threadNode) -> {
            gt decorator = graph.l(threadNode);
            if (aSelectedNodes.contains(threadNode))
            {
                markedKeys.add(new NodeKey(NodeKey.Kind.THREAD, id));
                decorator.a(CYCLE_NODE_COLOR);
            } else
            {
                decorator.a(THREAD_NODE_COLOR);
            }
        });

        // The nodes in threadMap are recorded as MONITOR keys and reset to MONITOR_NODE_COLOR when
        // they are not selected.
        threadMap.forEach((id, monitorNode) -> {
            gt decorator = graph.l(monitorNode);
            if (aSelectedNodes.contains(monitorNode))
            {
                markedKeys.add(new NodeKey(NodeKey.Kind.MONITOR, id));
                decorator.a(CYCLE_NODE_COLOR);
            } else
            {
                decorator.a(MONITOR_NODE_COLOR);
            }
        });

		recomputeInterest();

		// The current selection is applied again because recomputeVisible filters ranges by the
		// new markedKeys.
		selectRange(selectedStart.longValue(), selectedEnd.longValue());
		refreshViews();
		getApp().refreshAsync();
		clearAction.setEnabled(!markedKeys.isEmpty());

        if (!noticeShown)
        {
            DialogUtil.showOptionalMessage(this,
                    "Event of interest explained",
                    "Please note: Events of interest will include events where a node of interest vanishes from the graph.\n\nThis means that not all events of interest will have any marked nodes, and some may even be completely empty.",
                    JOptionPane.INFORMATION_MESSAGE,
                    com.zendeno.config.messages.MessageKey.NODE_OF_INTEREST_MESSAGE);
            noticeShown = true;
        }
	}


	/**
	 * With no marks nothing matches, so interestTimes ends up empty. As with allTimes, an end of
	 * Long.MAX_VALUE is skipped.
	 */
	private void recomputeInterest()
	{
		interestTimes.clear();
		NodeKey tmpKey = new NodeKey();
		for (ProfileEvent le : events)
		{
			if (!matchesMarked(tmpKey, le))
				continue;
			interestTimes.add(le.getTime());
            if (le.getEndTime() < Long.MAX_VALUE)
                interestTimes.add(le.getEndTime());
		}
	}


	@Override
	protected GraphPopup createPopup()
	{
		return new LockingHistoryPopup(this);
	}


	@Override
	protected EventGroup createRow(ProfileEvent aCurrentEvent, ThreadState aState)
	{
		return makeRow(aCurrentEvent, aState);
	}


	public MarkNodesAction getMarkAction()
	{
		return markAction;
	}


	public RemoveMarkAction getClearAction()
	{
		return clearAction;
	}


	@Override
	public void addDetails(List<SelectableItem> aDetails)
	{
		super.addDetails(aDetails);

		// "Current Event" is always added. "Event of interest" is added only when describe returns
		// a value, which is not the case for an empty interest scope when no time in it is
		// selected.
		aDetails.add(new SelectableItem("Current Event", describe(Scope.ALL, true)));
		String interestDescription = describe(Scope.INTEREST, false);
		if (interestDescription != null)
			aDetails.add(new SelectableItem("Event of interest", interestDescription));
	}


	private String formatTime(long aTimestamp)
    {
        // Shown as the offset from the action host's start time, at microsecond precision.
        return DurationFormatter.formatDuration(aTimestamp - getApp().getMonitorViews().getContext().getActionHost().getStartTime(), true, TimePrecision.MICROSECONDS);
    }


	private String describe(Scope aMarkScope, boolean aDetailed)
	{
		SortedSet<Long> times = getTimes(aMarkScope);
		int before = times.headSet(selectedStart).size();
		int after = times.tailSet(selectedEnd+1).size();
		int total = countEvents(aMarkScope);

		StringBuilder result = new StringBuilder();
		// At an event this gives a 1-based position: 20 in {10, 20, 30} gives "<b>2</b> / 3". Away
		// from any event it gives counts such as "1 before / 1 after".
		if (isAtEvent(aMarkScope))
		{
			result.append("<b>");
			result.append(countBefore(aMarkScope) + 1);
			result.append("</b> / ");
			result.append(total);
		}
		else if (total == 0)
			return null;
		else
		{
			result.append(before);
			result.append(" before / ");
			result.append(after);
			result.append(" after");
		}

		// The bounds must both be above 0, so the unselected state (-1) never shows a time.
		if (aDetailed && selectedStart > 0 && selectedEnd > 0)
		{
			if (selectedStart.equals(selectedEnd))
			{
				result.append("  [at ");
				result.append(formatTime(selectedStart));
				result.append("]");
			}
			else
			{
				result.append("  [selected range ");
				result.append(formatTime(selectedStart));
				result.append(" to ");
				result.append(formatTime(selectedEnd));
				result.append("]");
			}
		}

		return result.toString();
	}


	public void loadEvents(LockEventsSource aSource)
	{
		// Only the event list is replaced and sorted by ID; the time sets are not touched here.
		synchronized (lock2)
		{
			events.clear();
            SnapshotHeader data = aSource.getLockingHistory();
			events.addAll(data.getEvents());
            events.sort(ProfileEvent.BY_ID);
		}
	}


	@Override
	protected void onSelectionChanged(boolean aHasSelection)
	{
		super.onSelectionChanged(aHasSelection);
		// Marking needs selected graph nodes; clearing needs existing marks.
		markAction.setEnabled(aHasSelection);
		clearAction.setEnabled(!markedKeys.isEmpty());
	}


	@Override
	public GraphContainer getContainer()
	{
		return getApp();
	}


	public enum Direction
	{
		LEFT, RIGHT;
	}


	/**
	 * Each scope carries an int limit, display texts and a colour, which callers read through the
	 * getters.
	 */
	public enum Scope
	{
		ALL(512, "", "No events have been recorded", "Event", new Color(0,0,200)),
		INTEREST(640, " in the events of interest", "no nodes of interest have been marked", "Event involving nodes of interest", new Color(200,0,0));

		private int limit;
		private String suffix;
		private String emptyMessage;
		private String description;
		private Color color;


		Scope(int aLimit, String aSuffix, String aEmptyMessage, String aDescription, Color aColor)
		{
			limit = aLimit;
			suffix = aSuffix;
			emptyMessage = aEmptyMessage;
			description  = aDescription;
			color = aColor;
		}


		public int getLimit()
		{
			return limit;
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


	/**
	 * Each button pairs a direction and whether it jumps to the far end with a key code, a label
	 * and an icon.
	 */
	public enum NavigationButton
	{
		LEFT_END (Direction.LEFT, true, KeyEvent.VK_HOME, "first", "beginning"),
		LEFT(Direction.LEFT, false, KeyEvent.VK_LEFT, "previous", "left"),
		RIGHT(Direction.RIGHT, false, KeyEvent.VK_RIGHT, "next", "right"),
		RIGHT_END(Direction.RIGHT, true, KeyEvent.VK_END, "last", "end");


		private Direction direction;
		private boolean endButton;
		private int keyCode;
		private String label;
		private Icon icon;


		NavigationButton(Direction aDirection, boolean aEndButton, int aKeyCode, String aLabel, String aIconName)
		{
			direction = aDirection;
			endButton = aEndButton;
			keyCode = aKeyCode;
			label = aLabel;
			// The icon is loaded once, when the enum is initialised. For example, LEFT_END loads
			// "navigate_beginning_16.png".
			icon = DialogUtil.loadIcon("navigate_" + aIconName + "_16.png");
		}


		public Direction getDirection()
		{
			return direction;
		}


		public String getLabel()
		{
			return label;
		}


		public int getKeyCode()
		{
			return keyCode;
		}


		public boolean isEndButton()
		{
			return endButton;
		}


		public Icon getIcon()
		{
			return icon;
		}
	}
}
