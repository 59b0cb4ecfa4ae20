/*
 * Table model for thread records with seven columns: name, group, start, end and CPU times,
 * creating thread and status. Rows pass through filter, which derives each thread's status from
 * its last recorded state, caches it and keeps only statuses enabled in the owner's filter
 * settings. ThreadComparator orders rows by the current sort column, with status as the default.
 * updateColumns runs from setupTable once a session exists and removes or restores columns using
 * the TableColumn objects captured in createColumn.
 */
package com.zendeno.frontend.monitors;

import com.app.ui.TableRenderers;
import com.app.ui.cells.StringMatcher;
import com.zendeno.core.comm.config.CpuTimeMode;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadState;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.threads.ThreadFilterSettings;
import com.zendeno.frontend.detail.DurationFormat;
import com.zendeno.frontend.table.SortableTableModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.WeakHashMap;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ThreadTableView extends SortableTableModel {
    private static final int COLUMN_COUNT = 7;
    private static final int DEFAULT_WIDTH = 50;

    private static final int COL_THREAD_NAME = 0;
    private static final int COL_GROUP = 1;
    private static final int COL_START_TIME = 2;
    private static final int COL_END_TIME = 3;
    private static final int COL_CPU_TIME = 4;
    private static final int COL_CREATOR = 5;
    private static final int COL_STATUS = 6;

    private static final int NAME_WIDTH = 100;
    private static final int GROUP_WIDTH = 100;
    private static final int START_WIDTH = 75;
    private static final int END_WIDTH = 75;
    private static final int CPU_WIDTH = 75;
    private static final int CREATOR_WIDTH = 150;
    private static final int STATUS_WIDTH = 80;

    private TimeCellRenderer startTimeRenderer;
    private TimeCellRenderer endTimeRenderer;
    private TimeCellRenderer cpuTimeRenderer;
    private TableRenderers.StyledCellRenderer textRenderer;
    private ThreadColorRenderer statusRenderer;
    private TableColumn endTimeColumn;
    private TableColumn cpuTimeColumn;
    private TableColumn creatorColumn;
    /**
     * True while endTimeColumn is in the column model; updateColumns checks it so the column is
     * removed or re-added only when the show-dead setting changes.
     */
    private boolean endTimeColumnShown = true;
    /**
     * Holds the last non-null status per record. filter writes it, and getThreadStatus reads it
     * when a live thread has no states; weak keys let records that are no longer referenced drop
     * out.
     */
    private WeakHashMap<ThreadRecord, ThreadState> threadStateCache = new WeakHashMap<ThreadRecord, ThreadState>();
    private ThreadsView model;

    public ThreadTableView(ThreadsView model) {
        super(model);
        this.model = model;

        MainWindow mainWindow = (MainWindow)model.getMainWindow();

        startTimeRenderer = new TimeCellRenderer(mainWindow, true, true, DurationFormat.Precision.MILLISECONDS);
        endTimeRenderer = new TimeCellRenderer(mainWindow, true, false, DurationFormat.Precision.MILLISECONDS);
        cpuTimeRenderer = new TimeCellRenderer(mainWindow, false, false, DurationFormat.Precision.MILLISECONDS);
        textRenderer = new TableRenderers.StyledCellRenderer(SwingConstants.LEFT, false, true);
        statusRenderer = new ThreadColorRenderer();
    }

    /**
     * Search text matches a row when StringMatcher accepts either the thread name or the group
     * name.
     */
    protected boolean matches(Object data, String text) {
        ThreadRecord threadRecord = (ThreadRecord)data;
        return StringMatcher.matches(threadRecord.getThreadName(), text, false) ||
               StringMatcher.matches(threadRecord.getGroupName(), text, false);
    }

    public void setupTable(JTable table) {
        super.setupTable(table);

        // Column changes read session data such as the CPU time mode, so they are applied only
        // once a session exists.
        if (((MainWindow)model.getMainWindow()).hasSession()) {
            updateColumns(table);
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rows past the end return null instead of throwing.
        if (rowIndex >= getRowCount()) return null;
        // textRenderer is shared by the name, group and creator columns, so this call sets the
        // highlight for the row about to be rendered: the header text is highlighted only in
        // selectedRow.
        if (rowIndex == selectedRow) {
            textRenderer.setHighlightText(getHeaderText());
        } else {
            textRenderer.setHighlightText(null);
        }
        ThreadRecord thread = (ThreadRecord)getRow(rowIndex);
        switch(columnIndex) {
            case COL_THREAD_NAME :
                String text = thread.getThreadName();
                return text;
            case COL_GROUP :
                String text2 = thread.getGroupName();
                return text2;
            case COL_START_TIME :
                return _Long.valueOf(thread.getThreadStartTime());
            case COL_END_TIME :
                return _Long.valueOf(thread.getThreadEndTime());
            case COL_CPU_TIME :
                return _Long.valueOf(thread.getThreadCPUTime());
            case COL_CREATOR :
                return getCreatorName(thread);
            case COL_STATUS :
                // An end time of zero or more means DEAD; otherwise getThreadStatus decides, and
                // it can return null for a live thread with no states and no cached value.
                if (thread.getThreadEndTime() < 0) {
                    return getThreadStatus(thread);
                }
                return ThreadState.DEAD;
            default :
                throw new IllegalArgumentException("column " + columnIndex);
        }
    }

    /**
     * Returns "<not available>" in limited mode, and "<not recorded>" when formatName gives an
     * empty string for the root id.
     */
    private String getCreatorName(ThreadRecord thread) {
        if (isCreatorHidden()) {
            return "<not available>";
        }
        String creatorName = LabelFormatter.formatName(((MainWindow)model.getMainWindow()).getMainPanel(), thread.getRootId());
        return creatorName.length() > 0 ? creatorName : "<not recorded>";
    }

    private boolean isCreatorHidden() {
        return ((MainWindow)model.getMainWindow()).getMenuBarHolder().isLimitedMode();
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public String getColumnName(int column) {
        switch(column) {
            case COL_THREAD_NAME :
                return "Name";
            case COL_GROUP :
                return "Group";
            case COL_START_TIME :
                return "Start time";
            case COL_END_TIME :
                return "End time";
            case COL_CPU_TIME :
                return "CPU time";
            case COL_CREATOR :
                return "Creating thread";
            case COL_STATUS :
                return "Status";
            default :
                throw new IllegalArgumentException("column " + column);
        }
    }

    public TableCellRenderer getCellRenderer(int column) {
        switch(column) {
            case COL_THREAD_NAME :
            case COL_GROUP:
            case COL_CREATOR :
                return textRenderer;
            case COL_START_TIME:
                return startTimeRenderer;
            case COL_END_TIME:
                return endTimeRenderer;
            case COL_CPU_TIME :
                return cpuTimeRenderer;
            case COL_STATUS :
                return statusRenderer;
            default :
                throw new IllegalArgumentException("column " + column);
        }
    }

    protected int getColumnWidth(int column) {
        switch (column) {
            case COL_THREAD_NAME : return NAME_WIDTH;
            case COL_GROUP : return GROUP_WIDTH;
            case COL_START_TIME : return START_WIDTH;
            case COL_END_TIME : return END_WIDTH;
            case COL_CPU_TIME : return CPU_WIDTH;
            case COL_CREATOR : return CREATOR_WIDTH;
            case COL_STATUS : return STATUS_WIDTH;
            default :
                throw new IllegalArgumentException("column " + column);
        }
    }

    /**
     * Every column shares the same 50-pixel minimum.
     */
    protected int getColumnMinWidth(int column) {
        switch (column) {
            default :
                return DEFAULT_WIDTH;
        }
    }

    /**
     * Re-adding the end-time column appends it and then moves it just after the start-time column,
     * which is found by its name. For example, with Name, Group, Start time and CPU time visible,
     * Start time is at index 2, so the column moves to index 3. The CPU column is removed for any
     * mode other than CPU, and the creator column is removed in limited mode.
     */
    public void updateColumns(JTable table) {
        TableColumnModel columnModel = table.getColumnModel();

        if (model.getFilterSettings().isShowDead()) {
            if (!endTimeColumnShown) {
                columnModel.addColumn(endTimeColumn);
                int colIndex = columnModel.getColumnIndex(getColumnName(COL_START_TIME)) + 1;
                columnModel.moveColumn(columnModel.getColumnCount() - 1, colIndex);
                endTimeColumnShown = true;
            }
        } else {
            if (endTimeColumnShown) {
                columnModel.removeColumn(endTimeColumn);
                endTimeColumnShown = false;
            }
        }

        CpuTimeMode mode = ((MainWindow)model.getMainWindow()).getSessionInfo().getProfilingSettings().getCpuTimeMode();
        if (mode != CpuTimeMode.CPU) {
            columnModel.removeColumn(cpuTimeColumn);
        }

        if (isCreatorHidden()) {
            columnModel.removeColumn(creatorColumn);
        }
    }

    public ThreadRecord getThread(int index) {
        return (ThreadRecord)getRow(index);
    }

    /**
     * Linear scan that returns the first row whose thread id equals threadId, or -1 when none
     * does, which includes a null threadId.
     */
    public int indexOfThread(Long threadId) {
        int count = getRowCount();
        for (int i = 0; i < count; i++) {
            ThreadRecord record = getThread(i);
            if (record.getThreadId().equals(threadId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps references to the end-time, CPU and creator columns as they are made, so updateColumns
     * can remove them and later re-add endTimeColumn.
     */
    protected TableColumn createColumn(int index) {
        TableColumn column = super.createColumn(index);
        if (index == COL_END_TIME) {
            endTimeColumn = column;
        } else if (index == COL_CPU_TIME) {
            cpuTimeColumn = column;
        } else if (index == COL_CREATOR) {
            creatorColumn = column;
        }
        return column;
    }

    protected Comparator<Object> createComparator() {
        return new ThreadComparator();
    }

    private class ThreadComparator implements Comparator<Object> {

        final ThreadTableView owner;

        private ThreadComparator() {
            owner = ThreadTableView.this;
        }

        /**
         * Compares by the owner's current sort column and flips the sign when sorting descending;
         * an unknown column gives 0, so such rows compare equal.
         */
        public int compare(Object o1, Object o2) {

            ThreadRecord t1 = (ThreadRecord)o1;
            ThreadRecord t2 = (ThreadRecord)o2;

            int result = 0;
            switch (owner.getSortColumn()) {
                case COL_THREAD_NAME :
                    result = t1.getThreadName().compareTo(t2.getThreadName());
                    break;
                case COL_GROUP :
                    result = t1.getGroupName().compareTo(t2.getGroupName());
                    break;
                case COL_START_TIME :
                    result = compareLongs(t1.getThreadStartTime(), t2.getThreadStartTime());
                    break;
                case COL_END_TIME :
                    result = compareLongs(t1.getThreadEndTime(), t2.getThreadEndTime());
                    break;
                case COL_CPU_TIME :
                    result = compareLongs(t1.getThreadCPUTime(), t2.getThreadCPUTime());
                    break;
                case COL_CREATOR :
                    // Creator ordering compares the displayed text, placeholder strings included.
                    result = owner.getCreatorName(t1).compareTo(owner.getCreatorName(t2));
                    break;
                case COL_STATUS :
                    ThreadState s1 = owner.getThreadStatus(t1);
                    ThreadState s2 = owner.getThreadStatus(t2);
                    result = compareStatus(s1, s2);
                    break;
                default :
                    break;
            }
            return result * (owner.isSortDescending() ? -1 : 1);
        }

        public boolean equals(Object obj) {
            return obj == this;
        }

        /**
         * Compares explicitly instead of subtracting, since subtracting longs that are far apart
         * could overflow the int result.
         */
        private int compareLongs(long l1, long l2) {
            if (l1 < l2) {
                return -1;
            } else if (l1 > l2) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Orders RUNNABLE first, then WAITING, then BLOCKED, then any other state. For example,
         * with s1 BLOCKED and s2 WAITING, the checks reach s2 == WAITING and return 1, so WAITING
         * sorts ahead.
         */
        private int compareStatus(ThreadState s1, ThreadState s2) {
            if (s1 == s2) return 0;
            if (s2 == ThreadState.RUNNABLE) return 1;
            if (s1 == ThreadState.RUNNABLE) return -1;
            if (s2 == ThreadState.WAITING) return 1;
            if (s1 == ThreadState.WAITING) return -1;
            if (s2 == ThreadState.BLOCKED) return 1;
            return -1;
        }

    }

    /**
     * Keeps a thread when it has ended and dead threads are shown, or it is live with status
     * RUNNABLE and runnable threads are shown, or its status is WAITING, NET_IO or BLOCKED with
     * that flag on. Those three statuses can come only from live threads, because getThreadStatus
     * returns DEAD for ended ones. A live thread with a null status is never kept.
     */
    protected ArrayList<? extends Object> filter(ArrayList<? extends Object> data) {
        ThreadFilterSettings settings = model.getFilterSettings();
        boolean ru = settings.isShowRunnable();
        boolean wa = settings.isShowWaiting();
        boolean bl = settings.isShowBlocked();
        boolean ne = settings.isShowNetIo();
        boolean de = settings.isShowDead();
        ArrayList<Object> filtered = new ArrayList<Object>();
        for (int i = 0; i < data.size(); i++) {
            ThreadRecord thread = (ThreadRecord)data.get(i);
            ThreadState ts = getThreadStatus(thread);
            // Only non-null statuses are cached, so an earlier known status survives when the
            // states array is later empty.
            if (ts != null) {
                threadStateCache.put(thread, ts);
            }
            if (thread.getThreadEndTime() >= 0 && de
                    || thread.getThreadEndTime() < 0 && ts == ThreadState.RUNNABLE && ru
                    || ts == ThreadState.WAITING && wa
                    || ts == ThreadState.NET_IO && ne
                    || ts == ThreadState.BLOCKED && bl) {
                filtered.add(thread);
            }
        }
        return filtered;
    }

    protected int defaultSortColumn() {
        return COL_STATUS;
    }

    /**
     * A live thread (end time below zero) takes the last entry of getStates; for example, states
     * [1, 3] give fromId(3). An empty array falls back to the cache, which may return null.
     */
    private ThreadState getThreadStatus(ThreadRecord thread) {
        if (thread.getThreadEndTime() < 0) {
            int ll[] = thread.getStates();
            if (ll.length > 0) {
                return ThreadState.fromId(ll[ll.length - 1]);
            }
            return threadStateCache.get(thread);
        }
        return ThreadState.DEAD;
    }

}
