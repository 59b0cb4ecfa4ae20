/*
 * Keeps a time cursor over a list of recorded lock events and rebuilds the lock graph for the
 * events that overlap the selected time range. Each snapshot update refills the event list and two
 * sorted time sets: every start time and finite end time, and the subset from events that touch
 * marked thread or monitor nodes. Navigation actions, four per time set, move the cursor one step
 * or to either end, then recompute the shown events, the toolbar counts and which buttons are
 * enabled. The events, time sets and range change under one shared lock, and UI refreshes are
 * posted to the event dispatch thread, where they take that lock again.
 */
package com.zendeno.frontend.lockgraph;

import a.c.r;
import a.j.gt;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.KeyBindings;
import com.zendeno.core.comm.records.HistoryUpdate;
import com.zendeno.core.comm.records.SnapshotWriter;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitor.edge.action.EdgeAction;
import com.zendeno.frontend.monitor.edge.action.MarkNodesAction;
import com.zendeno.frontend.monitor.edge.action.RemoveMarkAction;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.stacktrace.TimeFormat;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.model.alerts.AlertKind;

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
import javax.swing.SwingUtilities;

public class ActionRegistry extends AbstractLockGraphView {

    /**
     * Static, so the note about events of interest appears at most once per run across all
     * instances, after the first mark or clear.
     */
    private static boolean ALERT_NEEDED = true;

    /**
     * Holds one EdgeAction per descriptor for each navigation scope, filled in full by initButtons
     * in the constructor, so the lookups in updateNavigation always find an action.
     */
    private EnumMap<ActionGroup, EnumMap<ActionDescriptor, EdgeAction>> movers = new EnumMap<>(ActionGroup.class);
    /**
     * Inclusive selected time range, where start equal to end means a single time point and -1 in
     * both means nothing is selected yet. handleUpdate uses -1 to detect first data. The fields
     * are boxed, so comparisons between them use equals rather than identity.
     */
    private Long rangeStart = -1L, rangeEnd = -1L;
    /**
     * Guards events, both time sets and the range between update, navigation and EDT refresh code,
     * and getLock hands it out to others.
     */
    final private Object lock = new Object();
    private List<ProfileEvent> events = new ArrayList<>();
    /**
     * Distinct event times in ascending order, with Long.MAX_VALUE end times left out. The set
     * grows across updates and only resetState empties it.
     */
    private SortedSet<Long> allTimes = new TreeSet<>();
    /**
     * Thread and monitor keys of nodes the user marked; when empty, no interest filter applies to
     * the shown events.
     */
    private Set<HighlightKey> interestKeys = new HashSet<>();
    private SortedSet<Long> interestTimes = new TreeSet<>();
    private MarkNodesAction markAction = new MarkNodesAction(this);
    private RemoveMarkAction clearAction = new RemoveMarkAction(this);

    /**
     * The navigation actions are created before anything else, so getButtons and addButtons work
     * as soon as construction ends.
     */
    public ActionRegistry(LockingHistoryGraphView aG) {
        super(aG);
        initButtons();
        setActionsBuilder(new GraphActionsBuilder(this));
        setNavigable(true);
    }

    /**
     * Binds the keys of every navigation action in both scopes on the given component;
     * LockingHistoryGraphView passes its toolbar panel here.
     */
    public void addButtons(JComponent contextText) {
        for (EnumMap<ActionDescriptor, EdgeAction> buttons : movers.values())
            for (EdgeAction edgeAction : buttons.values())
                KeyBindings.register(1, contextText, edgeAction);

    }

    /**
     * Returns the map held by this registry rather than a copy, so changes to it reach navigation.
     */
    public EnumMap<ActionDescriptor, EdgeAction> getButtons(ActionGroup aActionGroup) {
        return movers.get(aActionGroup);
    }

    public LockingHistoryGraphView getViewSettings() {
        return (LockingHistoryGraphView) super.getView();
    }

    @Override
    public void resetState() {
        super.resetState();
        interestKeys.clear();
        monitors.clear();
        events.clear();
        allTimes.clear();
        interestTimes.clear();
        rangeEnd = rangeStart = -1L;
        getViewSettings().getGraph2().getSelectionModel().clear();
        refreshViews();
    }

    @Override
    public void handleUpdate(HistoryUpdate aHistoryUpdate) {
        // Every update is cast to SnapshotWriter; any other HistoryUpdate type throws
        // ClassCastException.
        lastRefreshTime = ((SnapshotWriter) aHistoryUpdate).getRefreshTime();
        synchronized (lock) {
            events.removeIf(monitorInfo -> monitorInfo.getDuration() ==
                    Integer.MAX_VALUE);
            events.clear();
            ((SnapshotWriter) aHistoryUpdate).fillEvents(events, true);
            events.sort(ProfileEvent.BY_ID);
            // An end time of Long.MAX_VALUE is skipped, so it never becomes a navigation stop.
            for (ProfileEvent monitorInfo : events) {
                allTimes.add(monitorInfo.getStartTime());
                if (monitorInfo.getEndTime() < Long.MAX_VALUE)
                    allTimes.add(monitorInfo.getEndTime());
            }
            // Interest times are rebuilt from the new events before any navigation or toolbar
            // refresh reads them.
            rebuildInterest();
            // With rangeEnd at -1, selectNext searches tailSet(0), so the cursor lands on the
            // earliest time. If there are no times yet, the range stays at -1.
            if (rangeStart == -1) {
                // first data
                selectNext(allTimes, false);
                rebuildGraph();
                SwingUtilities.invokeLater(() -> getViewSettings().refreshGraph());
            } else {
                // Once a range exists, it is kept, and only the counts, buttons and events panel
                // are refreshed.
                refreshViews();
                getViewSettings().refreshEvents();
            }
        }
    }

    @Override
    public void exportGraph(PrintWriter aPrintWriter, File aFile) {
        // Exports only while a single time point is selected; for a wider range it returns without
        // writing anything.
        if (!rangeEnd.equals(rangeStart))
            return;
        super.exportGraph(aPrintWriter, aFile);
    }

    @Override
    protected String getTitle() {
        return MonitorMessages.getMessage("locking.history.graph.view.title");
    }

    private void initButtons() {
        for (ActionGroup actionGroup : ActionGroup.values()) {
            movers.put(actionGroup, createMovers(actionGroup));
        }
    }

    private EnumMap<ActionDescriptor, EdgeAction> createMovers(ActionGroup aActionGroup) {
        EnumMap<ActionDescriptor, EdgeAction> predefinedMovers = new EnumMap<>(ActionDescriptor.class);
        for (ActionDescriptor descriptor : ActionDescriptor.values()) {
            predefinedMovers.put(descriptor, new EdgeAction(this, aActionGroup, descriptor));
        }
        return predefinedMovers;
    }

    /**
     * Example with ALL times {10, 20, 30} and range 20..20: RIGHT picks tailSet(21).first() = 30,
     * LEFT picks headSet(20).last() = 10, and the end descriptors jump to 30 or 10. The graph is
     * rebuilt inside the lock, while the view refresh and detail selection run after the lock is
     * released.
     */
    public void moveSelection(ActionGroup aActionGroup, ActionDescriptor aActionDescriptor) {
        synchronized (lock) {
            SortedSet<Long> times = getTimes(aActionGroup);

            if (aActionDescriptor.getDirection() == Direction.LEFT)
                selectPrevious(times,
                        aActionDescriptor.isAtEnd());
            else
                selectNext(times, aActionDescriptor.isAtEnd());
            rebuildGraph();
        }
        refreshViews();
        updateDetails();
    }

    private void updateDetails() {
        HistoryDetails details = getViewSettings().getGraph2();
        details.selectTime(rangeStart);
        details.refreshPanel();
    }

    /**
     * The switch covers both enum constants. It returns the live sets, so callers read the current
     * contents.
     */
    public SortedSet<Long> getTimes(ActionGroup aActionGroup) {
        return switch (aActionGroup) {
            case ALL -> allTimes;
            case INTEREST -> interestTimes;
        };
    }

    private int countEvents(ActionGroup aActionGroup) {
        return getTimes(aActionGroup).size();
    }

    /**
     * headSet excludes its bound, so only times strictly before rangeStart are counted.
     */
    private int countBefore(ActionGroup aActionGroup) {
        return getTimes(aActionGroup).headSet(rangeStart).size();
    }

    /**
     * True only when a single time is selected and that time is in this scope, so a time found
     * only in ALL gives false for INTEREST.
     */
    private boolean isSingleEvent(ActionGroup aActionGroup) {
        return rangeStart.equals(rangeEnd) && getTimes(aActionGroup).contains(rangeStart);
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public Long getRangeEnd() {
        return rangeEnd;
    }

    public void selectEvent(long aTime) {
        setRange(aTime, aTime);
        updateDetails();
    }

    /**
     * Replaces the range, recomputes the shown events and posts a navigation refresh under the
     * lock, then rebuilds the graph outside it.
     */
    public void setRange(long aStart, long aEnd) {
        synchronized (lock) {
            rangeStart = aStart;
            rangeEnd = aEnd;
            rebuildDisplay();
            refreshViews();
        }
        rebuildGraph();
    }

    public Object getLock() {
        return lock;
    }

    /**
     * With aEnd set it jumps to the last time; this comes from RIGHT_END, which updateNavigation
     * enables only when some time lies after rangeEnd. Otherwise it takes the first time strictly
     * after rangeEnd, and when there is none it returns without changing or refreshing anything.
     */
    private void selectNext(SortedSet<Long> aTimes, boolean aEnd) {
        synchronized (lock) {
            if (aEnd) {
                rangeStart = aTimes.last();
            } else {
                // Adding one makes the tail exclusive, for example rangeEnd 20 searches from 21.
                SortedSet<Long> longs = aTimes.tailSet(rangeEnd + 1);
                if (longs.isEmpty())
                    return;
                rangeStart = longs.first();
            }
            // Each move collapses the range to a single time point.
            rangeEnd = rangeStart;
            rebuildDisplay();
            refreshViews();
        }
    }

    private void selectPrevious(SortedSet<Long> aTimes, boolean aStart) {
        synchronized (lock) {
            if (aStart) {
                rangeStart = aTimes.first();
            } else {
                // headSet already excludes rangeStart itself, so no adjustment is needed here,
                // unlike selectNext.
                SortedSet<Long> longs = aTimes.headSet(rangeStart);
                if (longs.isEmpty())
                    return;
                rangeStart = longs.last();
            }
            rangeEnd = rangeStart;
            rebuildDisplay();
            refreshViews();
        }
    }

    private void refreshViews() {
        // Runs later on the EDT and takes the lock there, so the toolbar reads a range and time
        // sets that an update thread is not changing at that moment.
        EdtRunner.runLater(() -> {
            synchronized (lock) {
                updateNavigation(ActionGroup.ALL);
                updateNavigation(ActionGroup.INTEREST);
                getViewSettings().getGraph2().refreshDetails();
            }
        });
    }

    private void updateNavigation(ActionGroup aActionGroup) {
        // i counts the times before the range and i1 the times after it. Example: with times {10,
        // 20, 30} at 20..20, i = 1 and i1 = 1, so all four buttons are enabled; at 30..30, i1 = 0
        // and RIGHT and RIGHT_END are disabled.
        SortedSet<Long> times = getTimes(aActionGroup);
        int i = times.headSet(rangeStart).size();
        int i1 = times.tailSet(rangeEnd + 1).size();

        getViewSettings().getToolbar3().update(
                aActionGroup, countBefore(aActionGroup), countEvents(aActionGroup), isSingleEvent(aActionGroup),
                i, i1, rangeStart, rangeEnd);

        EnumMap<ActionDescriptor, EdgeAction> buttons = movers.get(aActionGroup);
        buttons.get(ActionDescriptor.LEFT_END).setEnabled(i > 0);
        buttons.get(ActionDescriptor.LEFT).setEnabled(i > 0);
        buttons.get(ActionDescriptor.RIGHT).setEnabled(i1 > 0);
        buttons.get(ActionDescriptor.RIGHT_END).setEnabled(i1 > 0);
    }

    private void rebuildDisplay() {
        // An event is shown when it overlaps the range: it starts at or before rangeEnd and ends
        // after rangeStart. For range 20..20, an event 10..25 is kept and one ending at 20 is not.
        // Marks narrow the result only when the range spans more than one point.
        monitors.clear();
        HighlightKey highlightKey = new HighlightKey();
        for (ProfileEvent monitorInfo : events) {
            if (monitorInfo.getStartTime() <= rangeEnd && monitorInfo.getEndTime() > rangeStart)
                if (rangeEnd.equals(rangeStart) || interestKeys.isEmpty() || isMarked(highlightKey, monitorInfo))
                    monitors.add(monitorInfo);
        }
    }

    /**
     * Matches on the event's monitor, its thread, or its owner thread. An owner id of 0 is
     * skipped, so it never matches a thread key.
     */
    private boolean isMarked(HighlightKey aHighlightKey, ProfileEvent monitorInfo) {
        return interestKeys.contains(aHighlightKey.keyFor(HighlightKey.HighlightKeyKind.MONITOR, monitorInfo.getMonitorId()))
                || interestKeys.contains(aHighlightKey.keyFor(HighlightKey.HighlightKeyKind.THREAD, monitorInfo.getThreadId()))
                || monitorInfo.getOwnerId() != 0 &&
                interestKeys.contains(aHighlightKey.keyFor(HighlightKey.HighlightKeyKind.THREAD, monitorInfo.getOwnerId()));
    }

    @Override
    protected boolean isNeedsRefresh() {
        return true;
    }

    @Override
    protected EdgeGroup createNode(ProfileEvent info, LockState monitorStatus) {
        return newPoint(info, monitorStatus);
    }

    protected HighlightedPoint newPoint(ProfileEvent info, LockState monitorStatus) {
        return new HighlightedPoint(info, monitorStatus, getContext());
    }

    /**
     * Both actions are handled on the EDT. Mark passes the selected nodes, and clear passes an
     * empty collection, which gives every node its base colour and leaves interestKeys empty.
     */
    @Override
    protected void onAction(r selectable, LinkedHashSet<r> selected, Action action) {
        EdtRunner.runOnEdt(() -> {
            if (action instanceof MarkNodesAction)
                applySelection(selected);
            else if (action instanceof RemoveMarkAction) {
                applySelection(Collections.emptyList());
            }
        });
    }

    /**
     * Rebuilds interestKeys from scratch: each cached thread or monitor node in the collection
     * adds its key and takes highlightColor, and every other node goes back to its base colour.
     * Interest times are then recomputed, setRange with the unchanged range refilters the shown
     * events, and the clear action is enabled only while something is marked.
     */
    private void applySelection(Collection<r> aSelectables) {
        interestKeys.clear();
        threadNodeCache.forEach((threadId, selectable) -> {
            gt style = graph.l(selectable);
            if (aSelectables.contains(selectable)) {
                interestKeys.add(new HighlightKey(HighlightKey.HighlightKeyKind.THREAD, threadId));
                style.a(highlightColor);
            } else {
                style.a(threadNodeColor);
            }
        });

        monitorNodeCache.forEach((monitorId, selectable) -> {
            gt style = graph.l(selectable);
            if (aSelectables.contains(selectable)) {
                interestKeys.add(new HighlightKey(HighlightKey.HighlightKeyKind.MONITOR, monitorId));
                style.a(highlightColor);
            } else {
                style.a(monitorNodeColor);
            }
        });
        rebuildInterest();
        setRange(rangeStart, rangeEnd);
        refreshViews();
        getViewSettings().refreshGraph();
        clearAction.setEnabled(!interestKeys.isEmpty());

        if (ALERT_NEEDED) {
            Resources.showAlert(
                    this, MonitorMessages.getMessage("event.of.interest.alert"),
                    MonitorMessages.getText("event.of.interest.message",
                            "Please note: Events of interest will include events where a node of interest vanishes from the graph.\n\nThis means that not all events of interest will have any marked nodes, and some may even be completely empty."),
                    1, AlertKind.NODE_OF_INTEREST_MESSAGE);
            ALERT_NEEDED = false;
        }
    }

    /**
     * Uses the same rule as allTimes, so end times of Long.MAX_VALUE never become interest stops.
     */
    private void rebuildInterest() {
        interestTimes.clear();
        HighlightKey highlightKey = new HighlightKey();
        for (ProfileEvent monitorInfo : events) {
            if (isMarked(highlightKey, monitorInfo)) {
                interestTimes.add(monitorInfo.getStartTime());
                if (monitorInfo.getEndTime() < Long.MAX_VALUE)
                    interestTimes.add(monitorInfo.getEndTime());
            }
        }
    }

    public MarkNodesAction getMarkAction() {
        return markAction;
    }

    public RemoveMarkAction getClearAction() {
        return clearAction;
    }

    @Override
    public void addParameters(List<ItemDescriptor> parameters2) {
        super.addParameters(parameters2);

        parameters2.add(new ItemDescriptor(
                MonitorMessages.getMessage("current.event.parameter.label"),
                "currentEvent", describeScope(ActionGroup.ALL, true)
        ));

        String eventOfInterest = describeScope(ActionGroup.INTEREST, false);
        if (eventOfInterest != null)
            parameters2.add(new ItemDescriptor(
                    MonitorMessages.getMessage("event.of.interest.parameter.label"),
                    "eventOfInterest", eventOfInterest
            ));
    }

    /**
     * Shows times as an offset from the source start time, formatted in microseconds.
     */
    private String formatTime(long aTime) {
        long timeOffset = aTime - getViewSettings().getLockView().getHistoryModel().getSource().getStartTime();
        return TimeFormat.format(timeOffset, true, TimeFormat.Unit.MICROSECONDS);
    }

    /**
     * For a single point in the scope it gives "<b>n</b> / total" with a 1-based n; times {10, 20,
     * 30} at 20..20 give "<b>2</b> / 3". Otherwise it returns null for an empty scope, or a
     * before/after count message. With aShowRange, the time or range is appended only when both
     * bounds are positive, which excludes the -1 no-selection state.
     */
    private String describeScope(ActionGroup aActionGroup, boolean aShowRange) {
        SortedSet<Long> times = getTimes(aActionGroup);
        final int i1 = times.headSet(rangeStart).size();
        final int i2 = times.tailSet(rangeEnd + 1).size();
        int count = countEvents(aActionGroup);
        StringBuilder message = new StringBuilder();
        if (isSingleEvent(aActionGroup)) {
            message.append("<b>");
            message.append(countBefore(aActionGroup) + 1);
            message.append("</b> / ");
            message.append(count);
        } else {
            if (count == 0)
                return null;
            message.append(MonitorMessages.getMessage("0.before.1.after.label", i1, i2));
        }
        if (aShowRange && rangeStart > 0 && rangeEnd > 0) {
            if (rangeStart.equals(rangeEnd)) {
                message.append("  [");
                message.append(FrontendMessages.getMessage("at.0.time.label", formatTime(rangeStart)));
                message.append("]");
            } else {
                message.append("  [");
                message.append(MonitorMessages.getMessage("selected.range.0.to.1.label",
                        formatTime(rangeStart), formatTime(rangeEnd)));
                message.append("]");
            }
        }

        return message.toString();
    }

    /**
     * Replaces the events with those of a saved snapshot, sorted by id; the time sets and the
     * range are left unchanged here.
     */
    public void loadFrom(ZendeNoSource aSource) {
        synchronized (lock) {
            events.clear();
            SnapshotWriter historyUpdate = aSource.getSnapshot();
            events.addAll(historyUpdate.getEvents());
            events.sort(ProfileEvent.BY_ID);
        }
    }

    @Override
    protected void onEnabledChanged(boolean aEnabled) {
        super.onEnabledChanged(aEnabled);
        markAction.setEnabled(aEnabled);
        // The clear action stays disabled while nothing is marked, whatever the enabled flag is.
        clearAction.setEnabled(!interestKeys.isEmpty());
    }

    @Override
    protected EdgeDetailPanel createPopup() {
        return new LockGraphPopup(this);
    }

    @Override
    public ViewPanel getView() {
        return getViewSettings();
    }

    /**
     * Direction together with atEnd selects one of the four cursor moves in moveSelection, and the
     * icon is loaded from "navigate_<name>_16.png" when the enum initialises.
     */
    public enum ActionDescriptor {
        LEFT_END(Direction.LEFT, true, KeyEvent.VK_HOME, MonitorMessages.getMessage("monitor.graph.move.type.left.end"), "beginning"),
        LEFT(Direction.LEFT, false, KeyEvent.VK_LEFT, MonitorMessages.getMessage("monitor.graph.move.type.left"), "left"),
        RIGHT(Direction.RIGHT, false, KeyEvent.VK_RIGHT, MonitorMessages.getMessage("monitor.graph.move.type.right"), "right"),
        RIGHT_END(Direction.RIGHT, true, KeyEvent.VK_END, MonitorMessages.getMessage("monitor.graph.move.type.right.end"), "end");

        private final Direction direction;
        private final boolean atEnd;
        private final int keyCode;
        private final String label;
        private final Icon icon;

        ActionDescriptor(Direction aDirection, boolean aAtEnd, int aKeyCode, String aLabel, String aIconName) {
            direction = aDirection;
            atEnd = aAtEnd;
            keyCode = aKeyCode;
            label = aLabel;
            icon = Resources.getIcon("navigate_" + aIconName + "_16.png");
        }

        public Direction getDirection() {
            return direction;
        }

        public String getLabel() {
            return label;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public boolean isAtEnd() {
            return atEnd;
        }

        public Icon getIcon() {
            return icon;
        }
    }

    /**
     * Two navigation scopes: INTEREST wraps labels in a scope message, while ALL returns them
     * unchanged.
     */
    public enum ActionGroup {

        ALL(512, MonitorMessages.getMessage("monitor.graph.move.scope.empty.all"),
                MonitorMessages.getMessage("monitor.graph.move.scope.legend.all"), new Color(0, 0, 200)
        ) {
            @Override
            public String formatLabel(String aLabel) {
                return aLabel;
            }

        },
        INTEREST(640, MonitorMessages.getMessage("monitor.graph.move.scope.empty.interest"),
                MonitorMessages.getMessage("monitor.graph.move.scope.legend.interest"), new Color(200, 0, 0)) {
            @Override
            public String formatLabel(String aLabel) {
                return MonitorMessages.getMessage("monitor.graph.move.scope.0.in.interest", aLabel);
            }

        };
        private final int code;
        private final String emptyText;
        private final String legendText;
        private final Color color;

        ActionGroup(int aCode, String aEmptyText, String aLabel, Color aColor) {
            code = aCode;
            emptyText = aEmptyText;
            legendText = aLabel;
            color = aColor;
        }

        public final int getCode() {
            return code;
        }

        public abstract String formatLabel(String aLabelText);

        public final String getEmptyText() {
            return emptyText;
        }

        public final String getLegendText() {
            return legendText;
        }

        public Color getColor() {
            return color;
        }
    }

    public enum Direction {
        LEFT, RIGHT
    }

    /**
     * Builds graph nodes whose links are always active.
     */
    protected class HighlightedPoint extends EdgeGroup {
        protected HighlightedPoint(ProfileEvent monitorInfo, LockState monitorStatus, FrontendFrame aMainFrame) {
            super(monitorInfo, monitorStatus, aMainFrame);
        }

        @Override
        protected String linkify(String text, long aId) {
            if (ActionRegistry.this.rangeStart.equals(ActionRegistry.this.rangeEnd)
                    && ActionRegistry.this.rangeStart.equals(aId) && ActionRegistry.this.isShowing())
                return "<b><font color=#008000>" + text + "</font></b>";
            return super.linkify(text, aId);
        }

        @Override
        protected boolean isLinkable() {
            return true;
        }
    }
}
