/*
 * Shows the locking history as a graph the user steps through in time. updateMonitors and
 * loadEvents fill a start-sorted event list. Every start time and finite end time goes into
 * allTimes, and those of events touching marked threads or monitors go into interestTimes. A
 * selection of one time or a range picks the events active in it into monitors, then rebuildGraph
 * redraws the graph. Navigation actions move the selection through either time set. lock2 guards
 * the events and the selection, and button and navigator refreshes are queued with invokeSafely.
 */
package com.zendeno.frontend.locking;

import app.linked.Node3;
import app.layout3.NodeRealizer;

import com.welneria.framework.gui.KeyBindings2;
import com.zendeno.settings.HelpTopic;
import com.zendeno.core.comm.response.MonitorCollection;
import com.zendeno.core.comm.response.MonitorInfo;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.view.monitor.history.actions.MarkNodesAction;
import com.zendeno.frontend.view.monitor.history.actions.MoveToEventAction;
import com.zendeno.frontend.view.monitor.history.actions.RemoveMarkAction;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class LockingHistoryGraph
  extends MonitorGraph
{
  private EnumMap navigationButtons;
  /**
   * Both bounds stay -1 until a first time is chosen; equal bounds mean a single-time selection.
   */
  private Long selectedStart;
  private Long selectedEnd;
  /**
   * Guards events, the time sets and the selection; RefreshAllTask also locks on it.
   */
  final Object lock2;
  private List events;
  private SortedSet allTimes;
  /**
   * Holds the THREAD and MONITOR keys of the nodes marked through applyInterest; while it is
   * empty, range selections are not filtered.
   */
  private Set interestKeys;
  private SortedSet interestTimes;
  private MarkNodesAction interestAction;
  private RemoveMarkAction clearInterestAction;
  /**
   * Static, so the note about vanishing nodes appears only once for all history graphs in the JVM.
   */
  private static boolean interestWarningShown = false;

  public LockingHistoryGraph(HistoryGraphView view) {
    super(view);
    navigationButtons = new EnumMap(EventScope.class);
    selectedStart = Long.valueOf(-1L);
    selectedEnd = Long.valueOf(-1L);
    lock2 = new Object();
    events = new ArrayList();
    allTimes = new TreeSet();
    interestKeys = new HashSet();
    interestTimes = new TreeSet();
    
    interestAction = new MarkNodesAction(this);
    clearInterestAction = new RemoveMarkAction(this);
    initButtons();
    installPopupMenu(new HistoryToolbarPanel(this));
    setIgnoreWheel(true);
  }
  
  public void attachButtons(JComponent button) {
    Iterator i = navigationButtons.values().iterator();
    while (i.hasNext()) {
      EnumMap buttons = (EnumMap)i.next();
      Iterator i2 = buttons.values().iterator();
      while (i2.hasNext()) {
        MoveToEventAction action = (MoveToEventAction)i2.next();
        // Every navigation action of every scope is registered on the given component through
        // KeyBindings2.
        KeyBindings2.bindAccelerator(1, button, action);
      }
    }
  }
  
  public EnumMap getButtons(EventScope scope) {
    return (EnumMap)navigationButtons.get(scope);
  }
  
  public HistoryGraphView getProfile() {
    return (HistoryGraphView)super.getController();
  }
  
  /**
   * Returns a one-event group for the first event, in list order, whose waiting thread matches and
   * whose interval contains the time, counting the start but not the end; start 100 and end 200
   * match times 100 to 199. Returns null when no event matches.
   */
  public LockEventGroup findEventGroup(Long thread, long time) {
    Iterator i = events.iterator();
    while (i.hasNext()) {
      MonitorRecord event = (MonitorRecord)i.next();
      if ((event.getWaitingThreadId().equals(thread)) && 
        (event.getTime() <= time) && (event.getEndTime() > time)) {
        MonitorState state = event.isBlocked() ? MonitorState.BLOCKED : MonitorState.WAITING;
        return new LockEventGroup(this, state, event);
      }
    }
    
    return null;
  }
  
  @Override
  public void reset() {
    super.reset();
    interestKeys.clear();
    monitors.clear();
    events.clear();
    allTimes.clear();
    interestTimes.clear();
    // Both bounds go back to -1, so the next updateMonitors selects the first time again and
    // rebuilds the graph.
    selectedEnd = (this.selectedStart = Long.valueOf(-1L));
    getProfile().getTableModel().clearIntervals();
    updateViewsLater();
  }
  
  @Override
  public void updateMonitors(MonitorCollection message) {
    // LockEventGroup measures open events against this timestamp.
    lastUpdate = ((MonitorInfo)message).getTimestamp();
    Iterator it;
    synchronized (lock2) {
      it = events.iterator();
      while (it.hasNext()) {
        MonitorRecord me = (MonitorRecord)it.next();
        if (me.getDuration() == Integer.MAX_VALUE) {
          it.remove();
        }
      }
      
      events.clear();
      ((MonitorInfo)message).collectInto(events, true);
      Collections.sort(events, new EventStartComparator(this));
      // The event list is rebuilt from each message, but allTimes is only ever added to, so times
      // from earlier messages remain.
      for (it = events.iterator(); it.hasNext();) {
        MonitorRecord me = (MonitorRecord)it.next();
        allTimes.add(Long.valueOf(me.getTime()));
        // An end time of Long.MAX_VALUE is not added, so such an event contributes only its start
        // time.
        if (me.getEndTime() < Long.MAX_VALUE) {
          allTimes.add(Long.valueOf(me.getEndTime()));
        }
      }
      
      computeInterestTimes();
      
      // With no selection yet, selectNext looks for times from selectedEnd + 1 = 0, so it picks
      // the first non-negative time, rebuilds the graph and posts a view refresh. Otherwise only
      // the counters and rows refresh, and the user's position is kept.
      if (selectedStart.longValue() == -1L) {
        selectNext(allTimes, false);
        rebuildGraph();
        SwingUtilities.invokeLater(new GraphRefreshTask(this));
      }
      else {
        updateViewsLater();
        getProfile().refreshRows();
      }
    }
  }
  
  @Override
  public void writeExtra(PrintWriter writer, File nodesFile) {
    // Extra output is written only for a single-time selection, not for a range.
    if (!selectedEnd.equals(selectedStart)) return;
    super.writeExtra(writer, nodesFile);
  }
  
  @Override
  protected String getTitle()
  {
    return "Locking history graph";
  }
  
  private void initButtons() {
    EventScope[] scopes = EventScope.values();int count = scopes.length;
    for (int index = 0; index < count; index++) {
      EventScope scope = scopes[index];
      navigationButtons.put(scope, createButtons(scope));
    }
  }
  
  private EnumMap createButtons(EventScope scope) {
    EnumMap buttons = new EnumMap(NavigationStep.class);
    NavigationStep[] steps = NavigationStep.values();int count = steps.length;
    for (int index = 0; index < count; index++) {
      NavigationStep step = steps[index];
      buttons.put(step, new MoveToEventAction(this, scope, step));
    }
    
    return buttons;
  }
  
  /**
   * The direction chooses previous or next. isAtEnd jumps to the first or last time of the scope's
   * set instead of moving one step. The graph is rebuilt while lock2 is held; views and navigator
   * scales refresh afterwards.
   */
  public void navigate(EventScope scope, NavigationStep step) {
    synchronized (lock2) {
      SortedSet set = getTimes(scope);
      if (step.getDirection() == Side.LEFT) {
        selectPrevious(set, step.isAtEnd());
      }
      else {
        selectNext(set, step.isAtEnd());
      }
      rebuildGraph();
    }
    
    updateViewsLater();
    refreshNavigator();
  }
  
  private void refreshNavigator() {
    Navigator model = getProfile().getTableModel();
    model.computeScales();
  }
  
  /**
   * Any scope other than ALL or INTEREST throws with the scope's name.
   */
  public SortedSet getTimes(EventScope scope) {
    switch (scope) {
    case ALL: 
      return allTimes;
    case INTEREST: 
      return interestTimes;
    }
    throw new RuntimeException(scope.toString());
  }

  private int countTimes(EventScope scope)
  {
    return getTimes(scope).size();
  }
  
  /**
   * Counts the times strictly before selectedStart, which is the zero-based position of a single
   * selection within the set.
   */
  private int countBefore(EventScope scope) {
    return getTimes(scope).headSet(selectedStart).size();
  }
  
  /**
   * True only when start equals end and that time is in the scope's set. A time chosen outside the
   * set, for example through selectEvent, is not a single selection there.
   */
  private boolean isSingleSelection(EventScope scope) {
    return (selectedStart.equals(selectedEnd)) && 
      (getTimes(scope).contains(selectedStart));
  }
  
  public long getSelectedStart() {
    return selectedStart.longValue();
  }
  
  public Long getSelectedEnd() {
    return selectedEnd;
  }
  
  public void selectEvent(long time) {
    selectRange(time, time);
    refreshNavigator();
  }
  
  /**
   * The events are recomputed and a refresh is queued while lock2 is held; the graph rebuild runs
   * after the lock is released.
   */
  public void selectRange(long startTime, long endTime) {
    synchronized (lock2) {
      selectedStart = Long.valueOf(startTime);
      selectedEnd = Long.valueOf(endTime);
      updateSelectedEvents();
      updateViewsLater();
    }
    
    rebuildGraph();
  }
  
  public Object getLock() {
    return lock2;
  }
  
  /**
   * With start true, jumps to the last time, and an empty set then throws NoSuchElementException.
   * Otherwise it moves to the first time after selectedEnd: in {10,20,30} with end 20 it selects
   * 30, and at 30 nothing changes. The result is always a single-time selection.
   */
  private void selectNext(SortedSet time, boolean start) {
    synchronized (lock2) {
      if (start) {
        selectedStart = ((Long)time.last());
      }
      else {
        SortedSet after = time.tailSet(Long.valueOf(selectedEnd.longValue() + 1L));
        
        if (after.size() == 0) return;
        selectedStart = ((Long)after.first());
      }
      selectedEnd = selectedStart;
      
      updateSelectedEvents();
      updateViewsLater();
    }
  }
  
  /**
   * Mirrors selectNext. With start true, jumps to the first time; otherwise it moves to the last
   * time before selectedStart. In {10,20,30} with start 20 it selects 10, and at 10 nothing
   * changes.
   */
  private void selectPrevious(SortedSet time, boolean start) {
    synchronized (lock2) {
      if (start) {
        selectedStart = ((Long)time.first());
      }
      else {
        SortedSet before = time.headSet(selectedStart);
        
        if (before.size() == 0) return;
        selectedStart = ((Long)before.last());
      }
      selectedEnd = selectedStart;
      
      updateSelectedEvents();
      updateViewsLater();
    }
  }
  
  private void updateViewsLater() {
    FrontendUtil.invokeSafely(new RefreshAllTask(this));
  }
  
  /**
   * Counts of times before the start and after the end enable the left and right button pairs.
   * Times {10,20,30} with selection 20 give 1 on each side, so all four buttons are enabled; at 30
   * only the left pair is.
   */
  final void refreshButtons(EventScope scope) {
    SortedSet time = getTimes(scope);
    
    int beforeLeft = time.headSet(selectedStart).size();
    int beforeRight = time.tailSet(Long.valueOf(selectedEnd.longValue() + 1L)).size();
    getProfile().getHistoryGraph().updateEvent(scope, countBefore(scope), countTimes(scope), 
      isSingleSelection(scope), beforeLeft, beforeRight, 
      selectedStart.longValue(), selectedEnd.longValue());
    
    EnumMap buttons = (EnumMap)navigationButtons.get(scope);
    ((MoveToEventAction)buttons.get(NavigationStep.LEFT_END)).setEnabled(beforeLeft > 0);
    ((MoveToEventAction)buttons.get(NavigationStep.LEFT)).setEnabled(beforeLeft > 0);
    
    ((MoveToEventAction)buttons.get(NavigationStep.RIGHT)).setEnabled(beforeRight > 0);
    ((MoveToEventAction)buttons.get(NavigationStep.RIGHT_END)).setEnabled(beforeRight > 0);
  }

  /**
   * An event is kept when its interval overlaps the selection, meaning start <= selectedEnd and
   * end > selectedStart. A single-time selection shows all overlapping events, while ranges are
   * narrowed to interest events whenever interest keys exist.
   */
  private void updateSelectedEvents()
  {
    monitors.clear();
    
    // One InterestKey is refilled through set for every lookup instead of allocating a key per
    // event.
    InterestKey key = new InterestKey();
    Iterator i = events.iterator();
    while (i.hasNext()) {
      MonitorRecord event = (MonitorRecord)i.next();
      if ((event.getTime() <= selectedEnd.longValue()) && 
        (event.getEndTime() > selectedStart.longValue()) && (
        (selectedEnd.equals(selectedStart)) || (interestKeys.isEmpty()) || (isOfInterest(key, event))))
      {
        monitors.add(event);
      }
    }
  }

  /**
   * An event matches when its monitor id, its waiting thread or its owning thread is an interest
   * key; an owning thread id of 0 is skipped.
   */
  private boolean isOfInterest(InterestKey key, MonitorRecord event)
  {
    return (interestKeys.contains(key.set(InterestKeyType.MONITOR, event.getMonitorId()))) || 
      (interestKeys.contains(key.set(InterestKeyType.THREAD, event.getWaitingThreadId().longValue()))) || (
      (event.getOwningThreadId().longValue() != 0L) && (interestKeys.contains(key.set(InterestKeyType.THREAD, event.getOwningThreadId().longValue()))));
  }

  @Override
  protected boolean isDirty()
  {
    return true;
  }
  
  /**
   * Blocks until ApplyInterestTask has run on the Swing event thread, so it must not be called on
   * that thread, where invokeAndWait throws an Error. Interruption and task failures are only
   * printed.
   */
  @Override
  protected void prepareLayout(Node3 node, LinkedHashSet nodes, Action action) {
    try {
      SwingUtilities.invokeAndWait(new ApplyInterestTask(this, action, nodes));
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Rebuilds the interest keys from the given nodes. Marked nodes get blockedColor and a THREAD or
   * MONITOR key; unmarked thread nodes get ownerColor and unmarked monitor nodes get grayColor. An
   * empty collection therefore clears every key.
   */
  void applyInterest(Collection m) {
    interestKeys.clear();
    
    Iterator i = monitorNodes.entrySet().iterator();
    Map.Entry entry;
    NodeRealizer realizer;
    while (i.hasNext()) {
      entry = (Map.Entry)i.next();
      realizer = graph.getNodeRealizer((Node3)entry.getValue());
      if (m.contains(entry.getValue())) {
        interestKeys.add(new InterestKey(InterestKeyType.THREAD, ((Long)entry.getKey()).longValue()));
        realizer.setFillColor(blockedColor);
      } else {
        realizer.setFillColor(ownerColor);
      }
    }
    i = monitorIdNodes.entrySet().iterator();
    while (i.hasNext()) {
      entry = (Map.Entry)i.next();
      realizer = graph.getNodeRealizer((Node3)entry.getValue());
      if (m.contains(entry.getValue())) {
        interestKeys.add(new InterestKey(InterestKeyType.MONITOR, ((Long)entry.getKey()).longValue()));
        realizer.setFillColor(blockedColor);
      } else {
        realizer.setFillColor(grayColor);
      }
    }

    // The interest times are recomputed and the current bounds reapplied, so the event filter and
    // the counters reflect the new keys.
    computeInterestTimes();
    selectRange(selectedStart.longValue(), selectedEnd.longValue());
    updateViewsLater();
    getProfile().scheduleRefresh();
    
    clearInterestAction.setEnabled(!interestKeys.isEmpty());
    if (!interestWarningShown) {
      FrontendUtil.showMessageLater(this, "Please note: Events of interest will include events where a node of interest vanishes from the graph.\n\nThis means that not all events of interest will have any marked nodes, and some may even be completely empty.", 1, HelpTopic.NODE_OF_INTEREST_MESSAGE);
      interestWarningShown = true;
    }
  }
  
  /**
   * Collects the start time and finite end time of each interest event; with no interest keys the
   * set ends up empty.
   */
  private void computeInterestTimes() {
    interestTimes.clear();
    
    InterestKey key = new InterestKey();
    Iterator i = events.iterator();
    while (i.hasNext()) {
      MonitorRecord event = (MonitorRecord)i.next();
      if (isOfInterest(key, event)) {
        interestTimes.add(Long.valueOf(event.getTime()));
        if (event.getEndTime() < Long.MAX_VALUE) {
          interestTimes.add(Long.valueOf(event.getEndTime()));
        }
      }
    }
  }
  
  public MarkNodesAction getInterestAction() {
    return interestAction;
  }
  
  public RemoveMarkAction getClearInterestAction() {
    return clearInterestAction;
  }
  
  @Override
  public void onNodesLoaded(List items) {
    super.onNodesLoaded(items);
    // The current-event line is always added; the interest line is left out when describeSelection
    // returns null.
    items.add(new SelectableItem("Current Event", describeSelection(EventScope.ALL, true)));
    String desc = describeSelection(EventScope.INTEREST, false);
    if (desc != null) {
      items.add(new SelectableItem("Event of interest", desc));
    }
  }
  
  private String formatTime(long time) {
    return DurationFormatter.formatDuration(time - ((FrontendFrame)getProfile().getFrame().getSession()).getSessionControl().getStartTime(), true, TimePrecision.MICROSECONDS);
  }

  /**
   * A single selection reads "<b>3</b> / 10", with the position counted from 1. Otherwise the text
   * gives counts such as "2 before / 5 after", or the method returns null when the scope has no
   * times. Verbose text adds the time or range only when both bounds are positive.
   */
  private String describeSelection(EventScope scope, boolean verbose)
  {
    SortedSet set = getTimes(scope);
    int beforeBefore = set.headSet(selectedStart).size();
    int beforeAfter = set.tailSet(Long.valueOf(selectedEnd.longValue() + 1L)).size();
    int total = countTimes(scope);
    StringBuilder sb = new StringBuilder();
    if (isSingleSelection(scope)) {
      sb.append("<b>");
      sb.append(countBefore(scope) + 1);
      sb.append("</b> / ");
      sb.append(total);
    } else {
      if (total == 0) {
        return null;
      }
      sb.append(beforeBefore);
      sb.append(" before / ");
      sb.append(beforeAfter);
      sb.append(" after");
    }
    if (verbose) {
      if ((selectedStart.longValue() > 0L) && (selectedEnd.longValue() > 0L)) {
        if (selectedStart.equals(selectedEnd)) {
          sb.append("  [at ");
          sb.append(formatTime(selectedStart.longValue()));
          sb.append("]");
        } else {
          sb.append("  [selected range ");
          sb.append(formatTime(selectedStart.longValue()));
          sb.append(" to ");
          sb.append(formatTime(selectedEnd.longValue()));
          sb.append("]");
        }
      }
    }
    
    return sb.toString();
  }
  
  public List getEvents() {
    return events;
  }
  
  /**
   * Replaces the events with the stored monitor list and sorts them by start time; unlike
   * updateMonitors, it leaves allTimes and interestTimes unchanged.
   */
  public void loadEvents(ProfileData data) {
    synchronized (lock2) {
      events.clear();
      MonitorInfo m = data.getSettings();
      events.addAll(m.getMonitorList());
      Collections.sort(events, new EventStartOrderComparator(this));
    }
  }
  
  @Override
  protected void onSelectionStateChanged(boolean changed) {
    // The mark action follows the selection state, and the clear action stays enabled only while
    // interest keys exist.
    super.onSelectionStateChanged(changed);
    interestAction.setEnabled(changed);
    clearInterestAction.setEnabled(!interestKeys.isEmpty());
  }
  
  @Override
  protected DetailProvider createPopup() {
    return new DetailProviderImpl(this);
  }
  
  /**
   * The label at the single selected time is shown bold and green while the graph is showing. Any
   * other time becomes a link whose href is the raw time, for example <a href=1500>.
   */
  @Override
  protected String formatNodeLabel(String s, long l) {
    if ((selectedStart.equals(selectedEnd)) && (selectedStart.equals(Long.valueOf(l))) && 
      (isShowing())) {
      return "<b><font color=#008000>" + s + "</font></b>";
    }
    
    return "<a href=" + l + ">" + s + "</a>";
  }

  @Override
  public BaseViewPanel getController()
  {
    return getProfile();
  }
}
