/*
 * Table model that lists one ThreadSampleSeries per method in nine statistics columns, all
 * evaluated for the thread state currently chosen in the owning MethodStatisticsView. filterRows
 * drops records that fail the session's view filter or have no samples or no time in that state.
 * getValueAt turns each remaining record into a name, a bar value for the time columns, a count,
 * or a two-decimal outlier coefficient. Method names are resolved once through the session view
 * and cached on the record, so searching, filtering and display share one lookup.
 * DistributionFrame reuses getExportColumnName and the renderers when exporting the selected row.
 */
package com.zendeno.frontend.methodstats;

import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchMatcher;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.ThreadSampleSeries;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.i.a.table.BarCellRenderer;
import com.zendeno.frontend.i.a.table.BarData;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.history.table.MonitorTableModel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class MethodStatisticsTableModel extends MonitorTableModel {
    /**
     * Must stay in step with the COL_ indices 0 to 8; every switch below throws for any other
     * column.
     */
    private static final int COLUMN_COUNT = 9;
    /**
     * getColumnMinWidth applies this value to every column.
     */
    private static final int MIN_WIDTH = 70;

    private static final int COL_METHOD = 0;
    private static final int COL_TOTAL = 1;
    private static final int COL_COUNT = 2;
    private static final int COL_AVG = 3;
    private static final int COL_MEDIAN = 4;
    private static final int COL_MIN = 5;
    private static final int COL_MAX = 6;
    private static final int COL_STDDEV = 7;
    private static final int COL_OUTLIER = 8;

    private static final int METHOD_WIDTH = 180;
    private static final int TIME_WIDTH = 90;
    private static final int COUNT_WIDTH = 50;
    private static final int OUTLIER_WIDTH = 90;

    /**
     * Shared formatter for the outlier column, with exactly two decimals and at least one integer
     * digit: in an English locale, 0.5 prints as 0.50 and 1234.567 as 1,234.57.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance();

    private StyledCellRenderer methodRenderer = new StyledCellRenderer(SwingConstants.LEFT,
            false, true);
    /**
     * One renderer serves all six time columns, and toBarValue takes its BarData for each cell.
     */
    private BarCellRenderer timeRenderer = new BarCellRenderer(null, 0,
            CallTree.TIME);
    /**
     * Right-aligned renderer shared by the count and outlier columns; it is built in the
     * constructor.
     */
    private StyledCellRenderer countRenderer;

    static {
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMinimumIntegerDigits(1);
    }

    public MethodStatisticsTableModel(MethodStatisticsView controller) {
        super(controller);

        timeRenderer.setRightAligned(false);
        timeRenderer.setPercentVisible(false);
        timeRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        countRenderer = new StyledCellRenderer(SwingConstants.RIGHT, false, true);
    }

    public Object getValueAt(int row, int column) {
        // Rows past the end yield null rather than an exception.
        if (row >= getRowCount()) {
            return null;
        }
        // methodRenderer is shared, so its search text is set on every call: the preference key
        // for selectedRow and null for any other row.
        if (row == selectedRow) {
            methodRenderer.setSearchText(getPreferenceKey());
        } else {
            methodRenderer.setSearchText(null);
        }
        // Each column reads the record for currentState(), so a change of thread state changes
        // every value without any new rows.
        ThreadSampleSeries sampleData = getInvocationRecord(row);
        switch (column) {
            case COL_METHOD:
                return getMethodName(sampleData);
            case COL_TOTAL:
                return toBarValue(sampleData.getTimeIn(currentState()));
            case COL_COUNT:
                return sampleData.getTotal(currentState());
            case COL_AVG:
                return toBarValue(sampleData.getMean(currentState()));
            case COL_MEDIAN:
                return toBarValue(sampleData.getMedian(currentState()));
            case COL_MIN:
                return toBarValue(sampleData.getMin(currentState()));
            case COL_MAX:
                return toBarValue(sampleData.getMax(currentState()));
            case COL_STDDEV:
                return toBarValue(sampleData.getStdDev(currentState()));
            case COL_OUTLIER:
                // Unlike the time columns, this column returns formatted text, not BarData.
                return numberFormat.format(sampleData.getRelativeSpread(currentState()));
            default:
                throw new IllegalArgumentException("column " + column);
        }
    }

    /**
     * Wraps a time value in BarData from the time renderer so that the value draws as a bar.
     */
    private Object toBarValue(long value) {
        BarData barData = timeRenderer.getBarData();
        barData.setValue(value);
        return barData;
    }

    /**
     * Thread state chosen in the view; every statistic and the row filter use it.
     */
    final ThreadState currentState() {
        return getView().getThreadStatus();
    }

    private MethodStatisticsView getView() {
        return (MethodStatisticsView) getController();
    }

    /**
     * Resolves the name once. When the record has none, describeMethod is called with the record's
     * time value and METHOD grouping, and the result is stored back so later calls skip the
     * lookup.
     */
    String getMethodName(ThreadSampleSeries invocation) {
        String result = invocation.getName();
        if (result == null) {
            FrontendFrame frame = (FrontendFrame) getController().getSession();
            result = frame.getSessionView().describeMethod(invocation.getTime(),
                                                     GroupingType.METHOD);
            invocation.setName(result);
        }

        return result;
    }

    protected boolean matchesText(Object row, String text) {
        return SearchMatcher.matches(getMethodName((ThreadSampleSeries) row), text, false);
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public String getColumnName(int column) {
        switch (column) {
            case COL_METHOD:
                return "Method";
            case COL_TOTAL:
                return "Total Time";
            case COL_COUNT:
                return "Inv.";
            case COL_AVG:
                return "Avg. Time";
            case COL_MEDIAN:
                return "Median Time";
            case COL_MIN:
                return "Min. Time";
            case COL_MAX:
                return "Max. Time";
            case COL_STDDEV:
                return "Std. Dev.";
            case COL_OUTLIER:
                return "Outlier Coeff.";
            default:
                throw new IllegalArgumentException("column " + column);
        }
    }

    /**
     * Spelled-out headers used for export, for example "Invocations" where the table header shows
     * "Inv.".
     */
    public String getExportColumnName(int column) {
        switch (column) {
            case COL_METHOD:
                return "Method";
            case COL_TOTAL:
                return "Total Time";
            case COL_COUNT:
                return "Invocations";
            case COL_AVG:
                return "Average Time";
            case COL_MEDIAN:
                return "Median Time";
            case COL_MIN:
                return "Minimum Time";
            case COL_MAX:
                return "Maximum Time";
            case COL_STDDEV:
                return "Standard Deviation";
            case COL_OUTLIER:
                return "Outlier Coefficient";
        }
        throw new IllegalArgumentException("column " + column);
    }

    /**
     * COL_COUNT and COL_OUTLIER share countRenderer, and the six time columns share timeRenderer.
     */
    public TableCellRenderer getColumnRenderer(int column) {
        switch (column) {
            case COL_METHOD:
                return methodRenderer;
            case COL_COUNT:
            case COL_OUTLIER:
                return countRenderer;
            case COL_TOTAL:
            case COL_AVG:
            case COL_MEDIAN:
            case COL_MIN:
            case COL_MAX:
            case COL_STDDEV:
                return timeRenderer;
            default:
                throw new IllegalArgumentException("column " + column);
        }
    }

    protected int getColumnWidth(int column) {
        switch (column) {
            case COL_METHOD:
                return METHOD_WIDTH;
            case COL_TOTAL:
            case COL_AVG:
            case COL_MEDIAN:
            case COL_MIN:
            case COL_MAX:
            case COL_STDDEV:
                return TIME_WIDTH;
            case COL_COUNT:
                return COUNT_WIDTH;
            case COL_OUTLIER:
                return OUTLIER_WIDTH;
            default:
                throw new IllegalArgumentException("column " + column);
        }
    }

    protected int getColumnMinWidth(int column) {
        switch (column) {
            default:
                return MIN_WIDTH;
        }
    }

    protected int getColumnMaxWidth(int column) {
        // The eight numeric columns are capped at 1000; only COL_METHOD reaches the default and
        // gets -1.
        switch (column) {
            case COL_TOTAL:
            case COL_COUNT:
            case COL_AVG:
            case COL_MEDIAN:
            case COL_MIN:
            case COL_MAX:
            case COL_STDDEV:
            case COL_OUTLIER:
                return 1000;
            default:
                return -1;
        }
    }

    public ThreadSampleSeries getInvocationRecord(int row) {
        return (ThreadSampleSeries) getRow(row);
    }

    protected Comparator createComparator() {
        return new RowComparator(this);
    }

    /**
     * Keeps a record only if its name passes the session controller's view filter, it has at least
     * one sample, and its time in the current thread state is above zero. For example, a record
     * with samples but 0 time in that state is dropped. As a side effect, names are resolved and
     * cached here.
     */
    protected ArrayList filterRows(ArrayList rows) {
        FrontendFrame frontend = (FrontendFrame) getController().getSession();
        ProfilingSessionController controller = frontend.getSessionControl();

        // The state is read once, so the whole pass uses a single state, and rows filtered out
        // stay out until filterRows runs again.
        ThreadState threadState = currentState();
        ArrayList result = new ArrayList();
        for (Object row : rows) {
            ThreadSampleSeries invocationRecord = (ThreadSampleSeries) row;
            if (controller.isViewFilterMatch(getMethodName(invocationRecord))
                    && invocationRecord.getSampleCount() > 0
                    && invocationRecord.getTimeIn(threadState) > 0) {
                result.add(invocationRecord);
            }
        }

        return result;
    }

    protected int getDefaultSortColumn() {
        // Rows start sorted by total time.
        return COL_TOTAL;
    }

    public ArrayList getVisibleRecords() {
        return getRows();
    }
}
