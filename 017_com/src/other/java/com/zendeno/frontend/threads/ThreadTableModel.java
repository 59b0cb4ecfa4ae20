/*
 * Provides a Swing table model that lists ThreadInfo rows in seven columns: name, group, start
 * time, end time, CPU time, creating thread and status. filterThreads keeps only threads whose
 * status matches the toggles in the view settings, and it records each computed status in a weak
 * cache. getThreadStatus falls back to that cache when a live thread has no status history.
 * captureColumn keeps the end time, CPU time and creator TableColumn objects, so
 * updateColumnVisibility can later remove them from the column model or, for end time, put it back
 * after the start time column. Sorting uses ThreadComparator, which reads the sort column and
 * direction from the base class on every comparison.
 */
package com.zendeno.frontend.threads;

import com.common.gui.base.HighlightingRenderers;
import com.common.gui.base.text.StringMatcher;
import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.core.threads.ThreadStatus;
import com.zendeno.core.comm.settings.CpuTimeMode;
import com.zendeno.frontend.ui.swing.TimeFormat;
import com.zendeno.frontend.ui.swing.table.ObjectTableModel;
import com.zendeno.frontend.ui.views.ColorValueRenderer;
import com.zendeno.frontend.ui.views.SizeCellRenderer;
import com.zendeno.frontend.views.util.ThreadNameResolver;
import com.zendeno.frontend.config.view.ThreadViewSettings;
import com.zendeno.frontend.Session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.WeakHashMap;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ThreadTableModel extends ObjectTableModel
{
  /**
   * Model column indexes used by every switch below; COLUMN_COUNT must stay one past the highest
   * index.
   */
  private static final int NAME_COLUMN = 0;
  private static final int GROUP_COLUMN = 1;
  private static final int START_TIME_COLUMN = 2;
  private static final int END_TIME_COLUMN = 3;
  private static final int CPU_TIME_COLUMN = 4;
  private static final int CREATOR_COLUMN = 5;
  private static final int STATUS_COLUMN = 6;
  private static final int COLUMN_COUNT = STATUS_COLUMN + 1;

  /**
   * Preferred widths returned by getPreferredColumnWidth, one for each column.
   */
  private static final int NAME_COLUMN_WIDTH = 100;
  private static final int GROUP_COLUMN_WIDTH = 100;
  private static final int START_TIME_COLUMN_WIDTH = 75;
  private static final int END_TIME_COLUMN_WIDTH = 75;
  private static final int CPU_TIME_COLUMN_WIDTH = 75;
  private static final int CREATOR_COLUMN_WIDTH = 150;
  private static final int STATUS_COLUMN_WIDTH = 80;

  /**
   * Returned by getMinColumnWidth for every column.
   */
  private static final int MIN_COLUMN_WIDTH = 50;

//---------------------------------------------------------------------------
// Fields
//---------------------------------------------------------------------------

  private ThreadMonitorView owner;
  /**
   * Each time column gets its own renderer instance, built in the constructor with different
   * flags.
   */
  private SizeCellRenderer startTimeRenderer;
  private SizeCellRenderer endTimeRenderer;
  private SizeCellRenderer cpuTimeRenderer;
  /**
   * The name, group and creator columns share this renderer; getValueAt resets its highlight text
   * on every call.
   */
  private HighlightingRenderers.TextCellRenderer textRenderer;
  private ColorValueRenderer statusRenderer;
  /**
   * Set by captureColumn so updateColumnVisibility can remove these columns from the column model
   * and add them back; each stays null until captureColumn runs for its index.
   */
  private TableColumn endTimeColumn;
  private TableColumn cpuTimeColumn;
  private TableColumn creatorColumn;
  /**
   * Tracks whether endTimeColumn is currently in the column model; it starts true, so the column
   * is assumed present after the table is configured.
   */
  private boolean endTimeColumnShown = true;
  /**
   * Holds the last non-null status computed by filterThreads for each thread. getThreadStatus
   * reads it when a live thread's history is empty. Weak keys let an entry go once its ThreadInfo
   * is no longer referenced elsewhere.
   */
  private WeakHashMap<ThreadInfo, ThreadStatus> threadStatusCache =
      new WeakHashMap<>();

//---------------------------------------------------------------------------
// Constructor
//---------------------------------------------------------------------------

  public ThreadTableModel(ThreadMonitorView owner)
  {

    super(owner);
    this.owner = owner;
    Session session = owner.getSession();

    // All three time renderers use milliseconds; only their boolean flags differ.
    startTimeRenderer = new SizeCellRenderer(session, true, true, TimeFormat.Unit.MILLISECONDS);
    endTimeRenderer = new SizeCellRenderer(session, true, false, TimeFormat.Unit.MILLISECONDS);
    cpuTimeRenderer = new SizeCellRenderer(session, false, false, TimeFormat.Unit.MILLISECONDS);
    textRenderer = new HighlightingRenderers.TextCellRenderer(SwingConstants.LEFT, false, true);
    statusRenderer = new ColorValueRenderer();
  }

//---------------------------------------------------------------------------
// Public methods
//---------------------------------------------------------------------------

  @Override
  protected boolean matchesFilter(Object obj, String filter)
  {

    // A row passes if the filter matches either its thread name or its group name, using the same
    // matcher flag for both.
    ThreadInfo t = (ThreadInfo)obj;
    return StringMatcher.matches(t.getThreadName(), filter, false)
           || StringMatcher.matches(t.getGroupName(), filter, false);
  }

//---------------------------------------------------------------------------

  @Override
  public void configureTable(JTable table)
  {

    super.configureTable(table);
    // Column visibility depends on the session's feature info and config, so it is adjusted only
    // while connected.
    if (owner.getSession().isConnected())
      updateColumnVisibility(table);
  }

//---------------------------------------------------------------------------

  // AbstractTableModel methods

  public Object getValueAt(int row, int column)
  {

    // Returns null for a row index past the current row count instead of failing on it.
    if (row >= getRowCount())
      return null;

    // The highlight text is set on the shared text renderer as a side effect of reading a value.
    // The highlighted row's cells render with the highlight, and every other row clears it.
    if (row == highlightedRow)
      textRenderer.setHighlightText(getHighlightText());
    else
      textRenderer.setHighlightText(null);

    ThreadInfo t = (ThreadInfo)getRowObject(row);
    switch (column)
    {
      case NAME_COLUMN:
        return t.getThreadName();
      case GROUP_COLUMN:
        return t.getGroupName();
      case START_TIME_COLUMN:
        return t.getThreadStartTime();
      case END_TIME_COLUMN:
        return t.getThreadEndTime();
      case CPU_TIME_COLUMN:
        return t.getThreadCPUTime();
      case CREATOR_COLUMN:
        return getCreatingThreadName(t);
      case STATUS_COLUMN:
      {
        // An end time of zero or more means the thread has ended, so it shows DEAD. A negative end
        // time means the thread is still alive.
        if (t.getThreadEndTime() >= 0)
          return ThreadStatus.DEAD;
        // This can be null for a live thread that has no status history and no cached status.
        return getThreadStatus(t);
      }
      default:
        throw new IllegalArgumentException("column " + column);
    }
  }

//---------------------------------------------------------------------------

  private String getCreatingThreadName(ThreadInfo t)
  {

    // When the session's features do not provide creator data, a fixed placeholder is returned
    // without resolving anything.
    if (isCreatorUnavailable())
      return "<not available>";

    // An empty resolved name means the creating thread is unknown, so "" becomes "<not recorded>".
    String name = ThreadNameResolver.resolve(owner.getSession().getThreadNameRegistry(), t.getCreatingThreadId());
    if (name.length() > 0)
      return name;
    else
      return "<not recorded>";
  }

//---------------------------------------------------------------------------

  private boolean isCreatorUnavailable()
  {

    return owner.getSession().getFeatureInfo().isCreatingThreadUnavailable();
  }

//---------------------------------------------------------------------------

  public int getColumnCount()
  {

    return COLUMN_COUNT;
  }

//---------------------------------------------------------------------------

  @Override
  public String getColumnName(int column)
  {

    // updateColumnVisibility finds the start time column by passing this name to getColumnIndex,
    // so the captured columns' identifiers must match these strings.
    switch (column)
    {
      case NAME_COLUMN:
        return "Name";
      case GROUP_COLUMN:
        return "Group";
      case START_TIME_COLUMN:
        return "Start time";
      case END_TIME_COLUMN:
        return "End time";
      case CPU_TIME_COLUMN:
        return "CPU time";
      case CREATOR_COLUMN:
        return "Creating thread";
      case STATUS_COLUMN:
        return "Status";
      default:
        throw new IllegalArgumentException("column " + column);
    }
  }

//---------------------------------------------------------------------------

  // ObjectTableModel methods

  @Override
  public TableCellRenderer getColumnRenderer(int column)
  {

    // The name, group and creator columns share one text renderer; each time column has its own.
    switch (column)
    {
      case NAME_COLUMN:
      case GROUP_COLUMN:
      case CREATOR_COLUMN:
        return textRenderer;
      case START_TIME_COLUMN:
        return startTimeRenderer;
      case END_TIME_COLUMN:
        return endTimeRenderer;
      case CPU_TIME_COLUMN:
        return cpuTimeRenderer;
      case STATUS_COLUMN:
        return statusRenderer;
      default:
        throw new IllegalArgumentException("column " + column);
    }
  }

//---------------------------------------------------------------------------

  @Override
  protected int getPreferredColumnWidth(int column)
  {

    switch (column)
    {
      case NAME_COLUMN:
        return NAME_COLUMN_WIDTH;
      case GROUP_COLUMN:
        return GROUP_COLUMN_WIDTH;
      case START_TIME_COLUMN:
        return START_TIME_COLUMN_WIDTH;
      case END_TIME_COLUMN:
        return END_TIME_COLUMN_WIDTH;
      case CPU_TIME_COLUMN:
        return CPU_TIME_COLUMN_WIDTH;
      case CREATOR_COLUMN:
        return CREATOR_COLUMN_WIDTH;
      case STATUS_COLUMN:
        return STATUS_COLUMN_WIDTH;
      default:
        throw new IllegalArgumentException("column " + column);
    }
  }

//---------------------------------------------------------------------------

  @Override
  protected int getMinColumnWidth(int column)
  {

    return MIN_COLUMN_WIDTH;
  }

//---------------------------------------------------------------------------

  @Override
  protected int getMaxColumnWidth(int column)
  {

    // The four numeric and status columns are capped at 1000; every other column gets -1.
    switch (column)
    {
      case START_TIME_COLUMN:
      case END_TIME_COLUMN:
      case CPU_TIME_COLUMN:
      case STATUS_COLUMN:
        return 1000;
    }
    return -1;
  }

//---------------------------------------------------------------------------

  // public methods

  public void updateColumnVisibility(JTable table)
  {

    TableColumnModel columnModel = table.getColumnModel();

    // The end time column is shown only when dead threads are shown, because only ended threads
    // have an end time of zero or more.
    if (owner.getViewSettings().isShowDead())
    {
      if (!endTimeColumnShown)
      {
        // addColumn appends the column at the end, so it is then moved to just after the start
        // time column. For example, if start time is at view index 2, the moved column lands at
        // index 3.
        columnModel.addColumn(endTimeColumn);
        int index = columnModel.getColumnIndex(getColumnName(START_TIME_COLUMN)) + 1;
        columnModel.moveColumn(columnModel.getColumnCount() - 1, index);
        endTimeColumnShown = true;
      }
    }
    else
    {
      // The endTimeColumnShown flag keeps the column from being removed twice or added twice.
      if (endTimeColumnShown)
      {
        columnModel.removeColumn(endTimeColumn);
        endTimeColumnShown = false;
      }
    }

    // The CPU time column is removed unless the CPU time mode is ESTIMATED_CPU; this method has no
    // branch that adds it back.
    if (owner.getSession().getConfig().getProfilingSettings().getCpuTimeMode() != CpuTimeMode.ESTIMATED_CPU)
      columnModel.removeColumn(cpuTimeColumn);

    // The creator column is removed when the session lacks creating thread data.
    if (isCreatorUnavailable())
      columnModel.removeColumn(creatorColumn);
  }

//---------------------------------------------------------------------------

  public ThreadInfo getThreadAt(int row)
  {

    return (ThreadInfo)getRowObject(row);
  }

//---------------------------------------------------------------------------

  public int getRowForThreadId(Long threadId)
  {

    // Scans the current rows in order and returns the first row whose thread id equals threadId,
    // or -1 when no row matches.
    int count = getRowCount();
    for (int i = 0; i < count; ++i)
    {
      ThreadInfo t = getThreadAt(i);
      if (t.getThreadId().equals(threadId))
        return i;
    }

    return -1;
  }

//---------------------------------------------------------------------------

  // ObjectTableModel methods

  @Override
  protected TableColumn captureColumn(int columnIndex)
  {

    // The base class builds the column; references are kept only for the three columns that
    // updateColumnVisibility may remove.
    TableColumn column = super.captureColumn(columnIndex);
    switch (columnIndex)
    {
      case END_TIME_COLUMN:
        endTimeColumn = column;
        break;
      case CPU_TIME_COLUMN:
        cpuTimeColumn = column;
        break;
      case CREATOR_COLUMN:
        creatorColumn = column;
        break;
    }

    return column;
  }

//---------------------------------------------------------------------------

  @Override
  protected Comparator<Object> createComparator()
  {

    return new ThreadComparator();
  }

//---------------------------------------------------------------------------

  @Override
  protected ArrayList<?> filterThreads(ArrayList<?> threads)
  {

    ThreadStatus trs;

    // view settings

    ThreadViewSettings fs = owner.getViewSettings();
    // The toggles are read once before the loop, so every thread in this pass is judged against
    // the same settings.
    boolean showRunnable = fs.isShowRunnable();
    boolean showWaiting = fs.isShowWaiting();
    boolean showBlocked = fs.isShowBlocked();
    boolean showNetIO = fs.isShowNetIO();
    boolean showDead = fs.isShowDead();

    ArrayList<ThreadInfo> list = new ArrayList<>();
    for (ThreadInfo t : (ArrayList<ThreadInfo>)threads)
    {
      // The status is computed before the visibility test. A non-null result refreshes the cache,
      // so a later pass with an empty history can still fall back to it.
      trs = getThreadStatus(t);
      if (trs != null)
        threadStatusCache.put(t, trs);

      // Ended threads need showDead, and runnable threads must also be alive. Waiting, net I/O and
      // blocked are tested on status alone, but getThreadStatus returns DEAD for ended threads, so
      // only live threads can match them. A live thread whose status is null matches no clause and
      // is dropped.
      if (t.getThreadEndTime() >= 0 && showDead
          || t.getThreadEndTime() < 0 && trs == ThreadStatus.RUNNABLE && showRunnable
          || trs == ThreadStatus.WAITING && showWaiting
          || trs == ThreadStatus.NET_IO && showNetIO
          || trs == ThreadStatus.BLOCKED && showBlocked)
        list.add(t);
    }

    return list;
  }

//---------------------------------------------------------------------------

  @Override
  protected int getDefaultSortColumn()
  {

    // Rows are sorted by status unless the user picks another column.
    return STATUS_COLUMN;
  }

//---------------------------------------------------------------------------

  private ThreadStatus getThreadStatus(ThreadInfo t)
  {

    // For a live thread, the last entry of the status history is the current status, decoded by
    // ThreadStatus.fromCode.
    if (t.getThreadEndTime() < 0)
    {
      int[] stateArray = t.getStatusHistory();
      if (stateArray.length > 0)
        return ThreadStatus.fromCode(stateArray[stateArray.length - 1]);
      else
        // no recorded states, fall back to the last known status
        return (ThreadStatus)threadStatusCache.get(t);
    }
    else
    {
      return ThreadStatus.DEAD;
    }
  }

//---------------------------------------------------------------------------

  // inner classes

  private class ThreadComparator implements Comparator<Object>
  {
    /**
     * The sort column is read on every call, and a column not listed gives 0, which leaves the
     * order as it is.
     */
    public int compare(Object a, Object b)
    {

      ThreadInfo t1 = (ThreadInfo)a;
      ThreadInfo t2 = (ThreadInfo)b;

      int result = 0;

      switch (getSortColumn())
      {
        case NAME_COLUMN:
          result = t1.getThreadName().compareTo(t2.getThreadName());
          break;
        case GROUP_COLUMN:
          result = t1.getGroupName().compareTo(t2.getGroupName());
          break;
        case START_TIME_COLUMN:
          result = compareLong(t1.getThreadStartTime(), t2.getThreadStartTime());
          break;
        case END_TIME_COLUMN:
          result = compareLong(t1.getThreadEndTime(), t2.getThreadEndTime());
          break;
        case CPU_TIME_COLUMN:
          result = compareLong(t1.getThreadCPUTime(), t2.getThreadCPUTime());
          break;
        case CREATOR_COLUMN:
          // Names come from getCreatingThreadName, so placeholders such as "<not recorded>" sort
          // together with real names.
          String name1 = getCreatingThreadName(t1);
          String name2 = getCreatingThreadName(t2);
          result = name1.compareTo(name2);
          break;
        case STATUS_COLUMN:
          // Statuses are recomputed here rather than read from the cache, so ended threads compare
          // as DEAD.
          ThreadStatus status1 = getThreadStatus(t1);
          ThreadStatus status2 = getThreadStatus(t2);
          result = compareStatus(status1, status2);
          break;
      }

      // In descending mode the sign of the ascending result is flipped.
      return result * (isSortDescending() ? -1 : 1);
    }

    // Object methods

    @Override
    public boolean equals(Object obj)
    {

      // Equality is by identity, so two comparator instances are never equal.
      return obj == this;
    }

    private int compareLong(long t1, long t2)
    {

      if (t1 < t2)
        return -1;
      else if (t1 > t2)
        return 1;
      else
        return 0;
    }

    /**
     * In ascending order, RUNNABLE comes first, then WAITING, then BLOCKED. For example, (WAITING,
     * BLOCKED) reaches status1 == WAITING and returns -1, and (BLOCKED, RUNNABLE) returns 1 at the
     * first RUNNABLE check.
     */
    private int compareStatus(ThreadStatus status1, ThreadStatus status2)
    {

      if (status1 == status2)
        return 0;
      if (status2 == ThreadStatus.RUNNABLE)
        return 1;
      if (status1 == ThreadStatus.RUNNABLE)
        return -1;
      if (status2 == ThreadStatus.WAITING)
        return 1;
      if (status1 == ThreadStatus.WAITING)
        return -1;
      if (status2 == ThreadStatus.BLOCKED)
        return 1;

      return -1;
    }
  }
}
