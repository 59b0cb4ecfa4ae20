/*
 * Keeps every monitor event sorted by start time, along with two sorted sets of event boundary
 * times: one for all events and one for events that touch marked nodes. It also holds a selected
 * time range over those sets. Navigation buttons, one set per scope, move the selection to a
 * neighbouring or extreme timestamp. Each move rebuilds the inherited events list from the events
 * overlapping the selection, refreshes buttons and the north panel on the event thread, and pushes
 * the selected time to the timeline. update and loadEvents refill the events, and applyMarks turns
 * chosen graph nodes into the keys that define the interest scope. The event list, timestamp sets
 * and selection are guarded by lock2, which getLock exposes.
 */
package com.zendeno.frontend.history;

import com.common.gui.swing.KeyBindings;
import com.welneria.obf.A.A.Y;
import com.welneria.obf.A.I.lA;
import com.zendeno.core.comm.payload.LockingHistoryReply;
import com.zendeno.core.comm.payload.MonitorReply;
import com.zendeno.core.monitors.MonitorEvent;
import com.zendeno.core.snapshot.LockingHistoryData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.settings.messages.MessageKey;
import com.zendeno.frontend.util.text.ColumnSpec;
import com.zendeno.frontend.util.text.TimeFormatter;
import com.zendeno.frontend.views.monitors.history.buttons.NavigationButtonView;
import com.zendeno.frontend.views.monitors.history.buttons.NextAction;
import com.zendeno.frontend.views.monitors.history.buttons.PreviousAction;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Graph view for the locking history.
 */
public class LockHistoryGraph extends MonitorGraphView {
  /**
   * Each constant pairs a side, whether it jumps to the outermost timestamp rather than the
   * adjacent one, a key code and an icon.
   */
  public enum NavigationButton {
    LEFT_END(Side.LEFT, true, KeyEvent.VK_HOME, "first", "beginning"),
    LEFT(Side.LEFT, false, KeyEvent.VK_LEFT, "previous", "left"),
    RIGHT(Side.RIGHT, false, KeyEvent.VK_RIGHT, "next", "right"),
    RIGHT_END(Side.RIGHT, true, KeyEvent.VK_END, "last", "end");

    private Side side;
    private boolean end;
    private int keyCode;
    private String label;
    private Icon icon;

    /**
     * The icon is loaded when the enum initialises, from the name "navigate_<iconName>_16.png";
     * name becomes the label.
     */
    NavigationButton(Side side, boolean end, int keyCode, String name, String iconName) {
      this.side = side;
      this.end = end;
      this.keyCode = keyCode;
      this.label = name;
      icon = FrontendApplication.getIcon("navigate_" + iconName + "_16.png");
    }

    public Side getSide() {
      return side;
    }

    public String getLabel() {
      return label;
    }

    public int getKeyCode() {
      return keyCode;
    }

    public boolean isEnd() {
      return end;
    }

    public Icon getIcon() {
      return icon;
    }
  }

  /**
   * Decides in navigate whether the selection moves backwards (selectPrevious) or forwards
   * (selectNext).
   */
  public enum Side {LEFT, RIGHT}

  /**
   * Scopes in which events can be navigated.
   */
  public enum EventScope {
    /**
     * Each scope navigates its own timestamp set: ALL uses timestamps, INTEREST uses
     * interestTimestamps (see getTimestamps).
     */
    ALL(512, "", "No events have been recorded", "Event", new Color(0, 0, 200)),
    INTEREST(640, " in the events of interest", "no nodes of interest have been marked", "Event involving nodes of interest", new Color(200, 0, 0));

    private int code;
    private String suffix;
    private String emptyText;
    private String title;
    private Color color;

    EventScope(int code, String suffix, String emptyText, String title, Color color) {
      this.code = code;
      this.suffix = suffix;
      this.emptyText = emptyText;
      this.title = title;
      this.color = color;
    }

    public int getCode() {
      return code;
    }

    public String getSuffix() {
      return suffix;
    }

    public String getEmptyText() {
      return emptyText;
    }

    public String getTitle() {
      return title;
    }

    public Color getColor() {
      return color;
    }
  };

  /**
   * Static, so the note about events of interest is shown at most once across every graph
   * instance.
   */
  private static boolean noteShown;

  /**
   * One map per scope, each holding a view for every NavigationButton; filled once by initButtons
   * in the constructor.
   */
  private EnumMap<EventScope, EnumMap<NavigationButton, NavigationButtonView>> buttons = new EnumMap<EventScope, EnumMap<NavigationButton, NavigationButtonView>>(EventScope.class);
  /**
   * -1 means nothing is selected, and update uses it to pick the first timestamp. The fields are
   * boxed Longs, so equality checks use equals rather than ==.
   */
  private Long selectionStart = -1l, selectionEnd = -1l;
  /**
   * Guards events2, both timestamp sets and the selection against concurrent update, navigation
   * and refresh.
   */
  private final Object lock2 = new Object();
  /**
   * Every known event, sorted by start time; the inherited events list holds only the subset that
   * overlaps the selection.
   */
  private List<MonitorEvent> events2 = new ArrayList<>();
  /**
   * Start times plus finite end times of events (all events, or only those matching markedKeys).
   * Being sorted lets headSet and tailSet count the timestamps before and after the selection.
   */
  private SortedSet<Long> timestamps = new TreeSet<>(), interestTimestamps = new TreeSet<>();
  /**
   * Keys of the thread and monitor nodes currently marked as nodes of interest; rebuilt from
   * scratch by applyMarks.
   */
  private Set<NodeKey> markedKeys = new HashSet<NodeKey>();
  private PreviousAction previousAction;
  private NextAction nextAction;

  /**
   * @param view the data model
   */
  public LockHistoryGraph(LockingHistoryGraphView view) {
    super(view);
    previousAction = new PreviousAction(this);
    nextAction = new NextAction(this);
    initButtons();
    setToolbar(new LockHistoryGraphToolbar(this));
    setToolbarVisible(true);
  }

  /**
   * Registers all eight button views (two scopes × four buttons) as key-bound actions on the given
   * component.
   */
  public void bindButtons(JComponent component) {
    for (EnumMap<NavigationButton, NavigationButtonView> backing : buttons.values()) {
      for (NavigationButtonView button : backing.values()) {
        KeyBindings.bindAction(1, component, button);
      }
    }
  }

  public EnumMap<NavigationButton, NavigationButtonView> getButtons(EventScope scope) {
    return buttons.get(scope);
  }

  @Override
  public LockingHistoryGraphView getDataModel() {
    return (LockingHistoryGraphView) super.getDataModel();
  }

  /**
   * Linear scan returning the first event of this thread whose half-open interval [start, end)
   * contains time. For an event 100–200, time 200 is not a match. Returns null when none matches.
   */
  public MonitorEventGroup findEventAt(Long node, long time) {
    for (MonitorEvent event : events2) {
      if (event.getThreadId().equals(node)) {
        if (event.getStartTime() <= time && event.getEndTime() > time) {
          return new MonitorEventGroup(event.isBlocked() ? MonitorState.BLOCKED : MonitorState.WAITING, event);
        }
      }
    }

    return null;
  }

  @Override
  public void reset() {
    // Clears marks, both event lists, both timestamp sets and the selection; with the selection
    // back at -1, the next update selects the first timestamp again.
    super.reset();
    markedKeys.clear();
    events.clear();
    events2.clear();
    timestamps.clear();
    interestTimestamps.clear();
    selectionStart = selectionEnd = -1l;
    refreshViews();
  }

  @Override
  public void update(final MonitorReply reply) {
    startTime = ((LockingHistoryReply)reply).getStartTime();

    // The whole refill runs under lock2 so navigation and refresh never see a half-built list or
    // timestamp set.
    synchronized (lock2) {
      for (Iterator<MonitorEvent> iter = events2.iterator(); iter.hasNext();) {
        MonitorEvent event = iter.next();
        if (event.getSequence() == Integer.MAX_VALUE) {
          iter.remove();
        }
      }

      // events2 is rebuilt entirely from the reply.
      events2.clear();
      ((LockingHistoryReply)reply).fillEvents(events2, true);
      // Keeps events2 ordered by start time, the same order loadEvents produces.
      Collections.sort(events2, new Comparator<MonitorEvent>() {
        @Override
        public int compare(MonitorEvent o1, MonitorEvent o2) {
          return Long.compare(o1.getStartTime(), o2.getStartTime());
        }
      });

      // The timestamps set is not cleared here, so times from earlier replies stay in it. An end
      // of Long.MAX_VALUE marks an event still open, and such an end is left out.
      for (MonitorEvent event : events2) {
        timestamps.add(event.getStartTime());
        if (event.getEndTime() < Long.MAX_VALUE) {
          timestamps.add(event.getEndTime());
        }
      }

      // Recomputes the interest set from the new events using the current marks.
      rebuildInterest();

      // No selection yet: selectNext looks at tailSet(-1 + 1 = 0), that is the earliest timestamp
      // ≥ 0. If the set is empty, the selection stays at -1.
      if (selectionStart == -1) {
        selectNext(timestamps, false);
        rebuild();

        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            getDataModel().repaintGraph();
          }
        });
      } else {
        // An existing selection is kept; only views and the graph are refreshed.
        refreshViews();
        getDataModel().reloadGraph();
      }
    }
  }

  @Override
  public void export(PrintWriter w, File baseDir) {
    // export only when a single point in time is selected
    if (selectionEnd.equals(selectionStart)) {
      super.export(w, baseDir);
    }
  }

  @Override
  protected String getTitle() {
    return "Locking history graph";
  }

  private void initButtons() {
    for (EventScope scope : EventScope.values()) {
      buttons.put(scope, createButtonMap(scope));
    }
  }

  /**
   * Builds one view per NavigationButton for the given scope, keyed in enum order.
   */
  private EnumMap<NavigationButton, NavigationButtonView> createButtonMap(EventScope scope) {
    EnumMap<NavigationButton, NavigationButtonView> map = new EnumMap<NavigationButton, NavigationButtonView>(NavigationButton.class);
    for (NavigationButton button : NavigationButton.values()) {
      map.put(button, new NavigationButtonView(this, scope, button));
    }
    return map;
  }

  /**
   * The scope picks the timestamp set, so INTEREST buttons skip times without marked nodes. The
   * set is rebuilt under lock2, while refreshing and publishing happen after the lock is released.
   */
  public void navigate(EventScope scope, NavigationButton button) {
    synchronized (lock2) {
      SortedSet<Long> set = getTimestamps(scope);
      if (button.getSide() == Side.LEFT) {
        selectPrevious(set, button.isEnd());
      } else {
        selectNext(set, button.isEnd());
      }
      rebuild();
    }

    refreshViews();
    publishSelection();
  }

  /**
   * Pushes selectionStart to the timeline view and scrolls it into sight; for a range only the
   * start is published.
   */
  private void publishSelection() {
    EventTimeline graph2 = getDataModel().getGraph2();
    graph2.setSelectedTime(selectionStart);
    graph2.revealSelectedTime();
  }

  /**
   * Returns the live sets rather than copies; the default branch cannot be reached with the two
   * current scopes.
   */
  public SortedSet<Long> getTimestamps(EventScope scope) {
    switch (scope) {
      case ALL: return timestamps;
      case INTEREST: return interestTimestamps;
      default:
        throw new RuntimeException(scope.toString());
    }
  }

  private int countEvents(EventScope scope) {
    return getTimestamps(scope).size();
  }

  /**
   * Counts timestamps strictly before selectionStart. For {10, 20, 30} with 20 selected this is 1,
   * which describe shows as 2 / 3.
   */
  private int countBefore(EventScope scope) {
    return getTimestamps(scope).headSet(selectionStart).size();
  }

  /**
   * True only for a point selection that falls exactly on one of this scope's timestamps.
   */
  private boolean isSingleSelected(EventScope scope) {
    return selectionStart.equals(selectionEnd) && getTimestamps(scope).contains(selectionStart);
  }

  public long getSelectionStart() {
    return selectionStart;
  }

  public Long getSelectionEnd() {
    return selectionEnd;
  }

  public void selectTime(long value) {
    setSelectionRange(value, value);
    publishSelection();
  }

  /**
   * Sets both ends and rebuilds the overlapping events under lock2; rebuild runs after the lock is
   * released.
   */
  public void setSelectionRange(long start, long end) {
    synchronized (lock2) {
      selectionStart = start;
      selectionEnd = end;
      rebuildSelectedEvents();

      refreshViews();
    }

    rebuild();
  }

  public Object getLock() {
    return lock2;
  }

  /**
   * With end set, jumps to the last timestamp, which requires a non-empty set because TreeSet.last
   * throws otherwise. Without it, takes the first timestamp after selectionEnd: for {10, 20, 30}
   * and a selection of 10–20 this gives 30. If none follows, the selection is left unchanged.
   */
  private void selectNext(SortedSet<Long> set, boolean end) {
    synchronized (lock2) {
      if (end) {
        selectionStart = set.last();
      } else {
        SortedSet<Long> head = set.tailSet(selectionEnd + 1);
        if (head.size() == 0) {
          // no more events
          return;
        } else {
          selectionStart = head.first();
        }
      }

      // single selection
      selectionEnd = selectionStart;

      rebuildSelectedEvents();
      refreshViews();
    }
  }

  /**
   * Mirrors selectNext: end jumps to the first timestamp; otherwise takes the last timestamp
   * strictly before selectionStart, so for {10, 20, 30} with 20 selected this gives 10. Returns
   * unchanged when nothing earlier exists.
   */
  private void selectPrevious(SortedSet<Long> set, boolean end) {
    synchronized (lock2) {
      if (end) {
        selectionStart = set.first();
      } else {
        SortedSet<Long> tail = set.headSet(selectionStart);
        if (tail.size() == 0) {
          return;
        } else {
          selectionStart = tail.last();
        }
      }

      // single selection
      selectionEnd = selectionStart;

      rebuildSelectedEvents();
      refreshViews();
    }
  }

  /**
   * Runs on the event thread and takes lock2 there, so buttons, the north panel and the timeline
   * all read one consistent selection.
   */
  private void refreshViews() {
    FrontendApplication.runInEventThread(new Runnable() {
      @Override
      public void run() {
        synchronized (lock2) {
          updateButtons(EventScope.ALL);
          updateButtons(EventScope.INTEREST);

          getDataModel().getGraph2().refresh();
        }
      }
    });
  }

  /**
   * prevCount counts timestamps before selectionStart and nextCount those after selectionEnd. For
   * {10, 20, 30} with 10 selected, both left buttons are disabled and the right ones are enabled
   * (next = 2).
   */
  private void updateButtons(EventScope scope) {
    SortedSet<Long> set = getTimestamps(scope);
    int prevCount = set.headSet(selectionStart).size();
    int nextCount = set.tailSet(selectionEnd + 1).size();

    getDataModel().getNorthPanel().updateNavigation(scope, countBefore(scope), countEvents(scope),
      isSingleSelected(scope), prevCount, nextCount, selectionStart, selectionEnd);

    EnumMap<NavigationButton, NavigationButtonView> map = buttons.get(scope);
    map.get(NavigationButton.LEFT_END).setEnabled(prevCount > 0);
    map.get(NavigationButton.LEFT).setEnabled(prevCount > 0);
    map.get(NavigationButton.RIGHT).setEnabled(nextCount > 0);
    map.get(NavigationButton.RIGHT_END).setEnabled(nextCount > 0);
  }

  /**
   * Keeps events overlapping [selectionStart, selectionEnd], meaning start ≤ end of selection and
   * end > start of selection. A point selection keeps all of them; a range is further limited to
   * marked nodes when any are marked.
   */
  private void rebuildSelectedEvents() {
    events.clear();
    NodeKey key = new NodeKey();
    for (MonitorEvent event : events2) {
      if (event.getStartTime() <= selectionEnd) {
        if (event.getEndTime() > selectionStart) {
          if (selectionEnd.equals(selectionStart) || markedKeys.isEmpty() || matchesMarked(key, event)) {
            events.add(event);
          }
        }
      }
    }
  }

  /**
   * Matches when the event's monitor, its thread, or its owner thread is marked; an owner id of 0
   * is never looked up.
   */
  private boolean matchesMarked(NodeKey key, MonitorEvent event) {
    return markedKeys.contains(key.set(NodeKey.Type.MONITOR, event.getMonitorId())) ||
      markedKeys.contains(key.set(NodeKey.Type.THREAD, event.getThreadId())) ||
      event.getOwnerThreadId() != 0L && markedKeys.contains(key.set(NodeKey.Type.THREAD, event.getOwnerThreadId()));
  }

  @Override
  protected boolean isDirty() {
    return true;
  }

  @Override
  protected void applyAction(Y graphNode, final Collection<Y> markedNodes, final Action action) {
    // invokeAndWait runs the marking on the event thread and waits for it, so it must not be
    // called from that thread, where it throws. Failures are only printed.
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          // PreviousAction marks the given nodes, NextAction clears all marks, and any other
          // action is ignored.
          if (action instanceof PreviousAction) {
            applyMarks(markedNodes);
          } else if (action instanceof NextAction) {
            applyMarks(Collections.<Y>emptyList());
          }
        }
      });
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds markedKeys from the given nodes and recolours every thread and monitor node: marked
   * nodes get owningColor, the rest get their default colour.
   */
  private void applyMarks(Collection<Y> markedNodes) {
    markedKeys.clear();

    for (Map.Entry<Long, Y> entry : threadNodes.entrySet()) {
      lA g = graph.Ʃ(entry.getValue());
      if (markedNodes.contains(entry.getValue())) {
        markedKeys.add(new NodeKey(NodeKey.Type.THREAD, entry.getKey()));
        g.I(owningColor);
      } else {
        g.I(threadColor);
      }
    }

    for (Map.Entry<Long, Y> entry : monitorNodes.entrySet()) {
      lA g = graph.Ʃ(entry.getValue());
      if (markedNodes.contains(entry.getValue())) {
        markedKeys.add(new NodeKey(NodeKey.Type.MONITOR, entry.getKey()));
        g.I(owningColor);
      } else {
        g.I(monitorColor);
      }
    }

    // The interest set is rebuilt before the selection is re-applied, so the event list and button
    // counts reflect the new marks.
    rebuildInterest();
    setSelectionRange(selectionStart, selectionEnd);
    refreshViews();
    getDataModel().repaintGraph();

    // The next action clears marks, so it is enabled only while something is marked.
    nextAction.setEnabled(!markedKeys.isEmpty());

    if (!noteShown) {
      FrontendApplication.showOptionalMessage(this, "Please note: " +
        "Events of interest will include events where a node of interest vanishes from the graph.\n\n" +
        "This means that not all events of interest will have any marked nodes, and some may even be completely empty.",
        JOptionPane.INFORMATION_MESSAGE, MessageKey.NODE_OF_INTEREST_MESSAGE);
      noteShown = true;
    }
  }

  /**
   * Same collection as in update but limited to events matching markedKeys; it is cleared first,
   * so with no marks it stays empty.
   */
  private void rebuildInterest() {
    interestTimestamps.clear();
    NodeKey key = new NodeKey();
    for (MonitorEvent event : events2) {
      if (matchesMarked(key, event)) {
        interestTimestamps.add(event.getStartTime());
        if (event.getEndTime() < Long.MAX_VALUE) {
          interestTimestamps.add(event.getEndTime());
        }
      }
    }
  }

  public PreviousAction getPreviousAction() {
    return previousAction;
  }

  public NextAction getNextAction() {
    return nextAction;
  }

  /**
   * Current Event is always added; Event of interest is added only when describe returns text.
   */
  @Override
  public void addInfoRows(List<ColumnSpec> list) {
    super.addInfoRows(list);
    list.add(new ColumnSpec("Current Event", describe(EventScope.ALL, true)));
    String ref = describe(EventScope.INTEREST, false);
    if (ref != null) {
      list.add(new ColumnSpec("Event of interest", ref));
    }
  }

  /**
   * Formats the time relative to the recording start, in microseconds.
   */
  private String formatTime(long time) {
    return TimeFormatter.format(time - getDataModel().recordButton()
      .getSession().getRecordingInfo().getStartTime(), true, TimeFormatter.Unit.MICROSECONDS);
  }

  /**
   * Produces "<b>n</b> / total" for a point selection on a scope timestamp, and "p before / q
   * after" otherwise. For {10, 20, 30}, 20 gives 2 / 3, while 15 gives 1 before / 2 after. Returns
   * null when the scope has no timestamps and nothing is singly selected.
   */
  private String describe(EventScope scope, boolean showRange) {
    SortedSet<Long> set = getTimestamps(scope);
    int prevCount = set.headSet(selectionStart).size();
    int nextCount = set.tailSet(selectionEnd + 1).size();
    int count = countEvents(scope);
    StringBuilder b = new StringBuilder();

    if (isSingleSelected(scope)) {
      b.append("<b>");
      b.append(countBefore(scope) + 1);
      b.append("</b> / ");
      b.append(count);
    } else if (count == 0) {
      return null;
    } else {
      b.append(prevCount);
      b.append(" before / ");
      b.append(nextCount);
      b.append(" after");
    }

    if (showRange) {
      // Requires both ends to be positive, so the -1 unselected state adds no range text.
      if (selectionStart > 0 && selectionEnd > 0) {
        if (selectionStart.equals(selectionEnd)) {
          b.append("  [at ");
          b.append(formatTime(selectionStart));
          b.append("]");
        } else {
          b.append("  [selected range ");
          b.append(formatTime(selectionStart));
          b.append(" to ");
          b.append(formatTime(selectionEnd));
          b.append("]");
        }
      }
    }
    return b.toString();
  }

  /**
   * Returns the live list, which update and loadEvents rewrite under lock2.
   */
  public List<MonitorEvent> getEvents() {
    return events2;
  }

  /**
   * Replaces events2 with the payload's events sorted by start time, or leaves it empty when the
   * payload has none. Timestamps and the selection are not recomputed here.
   */
  public void loadEvents(LockingHistoryData payload) {
    synchronized (lock2) {
      events2.clear();
      ArrayList<MonitorEvent> events = payload.getEvents();
      if (events == null) return;
      events2.addAll(events);
      Collections.sort(events2, new Comparator<MonitorEvent>() {
        @Override
        public int compare(MonitorEvent o1, MonitorEvent o2) {
          return Long.compare(o1.getStartTime(), o2.getStartTime());
        }
      });
    }
  }

  /**
   * Previous follows the active flag, while Next follows only whether any nodes are marked.
   */
  @Override
  protected void setActive(boolean active) {
    super.setActive(active);
    previousAction.setEnabled(active);
    nextAction.setEnabled(!markedKeys.isEmpty());
  }

  @Override
  protected LockHistoryPopup createPopup() {
    return new LockingGraphPopup(this);
  }

  /**
   * The timestamp that is the current point selection is shown bold green while the view is
   * showing; any other is an anchor whose href is the raw timestamp.
   */
  @Override
  protected String boldLabel(String s, long timestamp) {
    if (selectionStart.equals(selectionEnd) && selectionStart.equals(timestamp) && isShowing()) {
      return "<b><font color=#008000>" + s + "</font></b>";
    } else {
      return "<a href=" + timestamp + ">" + s + "</a>";
    }
  }
}
