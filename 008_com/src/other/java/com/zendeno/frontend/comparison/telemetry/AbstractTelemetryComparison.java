/*
 * Base for telemetry comparisons, where each snapshot row sets one column of values on a shared
 * metric. Subclasses supply the shared metric through getTelemetryData and the per-session series
 * through selectTelemetryGroup. fillRow matches the two by entry type key and reduces each matched
 * sample run to one number. That number is the last sample, the maximum, or the sample at a
 * bookmark, as chosen by the value type that restoreState reads.
 */
package com.zendeno.frontend.comparison.telemetry;

import com.zendeno.core.model.Bookmark;
import com.zendeno.core.session.SnapshotException;
import com.zendeno.core.session.SnapshotSession;
import com.zendeno.core.statistics.SampleOptions;
import com.zendeno.core.statistics.Series;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.ValueSeries;
import com.zendeno.core.statistics.ValueSeries.Values;
import com.zendeno.core.statistics2.Metric;
import com.zendeno.core.statistics.telemetry.TelemetryType;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison2.ValueType;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;

import java.util.Collection;
import java.util.List;

public abstract class AbstractTelemetryComparison extends ComparisonPanel {

    /**
     * How a sample run is reduced to one number; read in restoreState and used by every fillRow.
     */
    private ValueType valueType;

    protected AbstractTelemetryComparison(ComparisonInfo info,
            SnapshotComparisonFrame window) {
        super(info, window);
    }

    protected abstract Metric selectTelemetryGroup(SnapshotSession s);

    protected abstract Metric getTelemetryData();

    @Override
    public void restoreState() {
        super.restoreState();
        valueType = (ValueType) lookup("telemetryValueType", getInfo()
                .getEntries());
    }

    @Override
    public void fillRow(int index, SnapshotSession s) throws SnapshotException {
        super.fillRow(index, s);

        // A null series leaves this row's column untouched for every line.
        Series series = selectTelemetryGroup(s);
        if (series == null)
            return;
        Collection<SeriesEntry> entries = getTelemetryData().getEntries()
                .values();
        // Walks the shared lines, not the session's, so lines that were filtered out of the shared
        // metric are ignored even when the session has them.
        for (SeriesEntry d : entries) {
            SeriesEntry e = (SeriesEntry) series.getEntries().get(d.getType().getKey());
            if (e == null)
                continue;
            Values a = e.getValues();
            int value = 0;
            // An entry with no samples, or a value type outside the three cases, stores 0 for this
            // column.
            if (a.getCount() > 0) {
                switch (valueType) {
                case CURRENT:
                    value = getCurrentValue(a);
                    break;
                case MAXIMUM:
                    value = getMaximumValue(a);
                    break;
                case BOOKMARK:
                    value = getBookmarkValue(a, s);
                    break;
                default:
                    break;
                }
            }
            // The row index is the column, so row 2 writes the third value of every line.
            d.setValue(value, index);
        }
    }

    /**
     * The last sample is taken as the current value; the caller has ensured that the count is at
     * least 1.
     */
    private int getCurrentValue(Values a) {
        return a.getValues()[a.getCount() - 1];
    }

    /**
     * Starts from 0, so a run of only negative samples yields 0; samples 3, 7 and 5 yield 7.
     */
    private int getMaximumValue(Values a) {
        int count = a.getCount();
        int value = 0;
        for (int i = 0; i < count; ++i)
            value = Math.max(value, a.getValues()[i]);
        return value;
    }

    /**
     * Resolves the chosen bookmark in this snapshot by label. If there is none, it prints an error
     * naming the label and file and returns 0.
     */
    private int getBookmarkValue(Values a, SnapshotSession s) {
        Bookmark selectedBookmark = (Bookmark) ((ComparisonEntry) getInfo()
                .getEntries().get("bookmark")).getValue();
        Bookmark bookmark = findBookmark(selectedBookmark, s.getAnalysis()
                .getBookmarks());
        if (bookmark == null) {
            System.err.println("Cannot find bookmark '"
                    + selectedBookmark.getLabel()
                    + "' in snapshot '" + s.getFile().getPath() + "'");
            return 0;
        }
        // The search result is made non-negative and clamped to the last sample, so a bookmark
        // later than every sample reads the final value.
        int index = ValueSeries.search(a.getTimes(), bookmark.getTimestamp(),
                a.getCount() - 1);
        if (index < 0)
            index = -index;
        index = Math.min(index, a.getCount() - 1);
        return a.getValues()[index];
    }

    /**
     * Matching is by label only, and the first bookmark with an equal label wins.
     */
    private Bookmark findBookmark(Bookmark selectedBookmark,
            List<Bookmark> bookmarks) {
        for (Bookmark bookmark : bookmarks) {
            String text = selectedBookmark.getLabel();
            if (bookmark.getLabel().equals(text))
                return bookmark;
        }
        return null;
    }

    @Override
    protected SelectionView<SnapshotComparisonFrame> createContentPanel() {
        return new TelemetryContentView(this, getTelemetryData());
    }

    @Override
    public int getFlags() {
        return super.getFlags() | 0x10;
    }

    /**
     * Creates a metric with the default sample options and a minimum of 0, so the value axis
     * starts at zero.
     */
    protected Metric createTelemetryData(TelemetryType type) {
        Metric t = type.createMetric(SampleOptions.getDefault());
        t.setMinimum(0);
        return t;
    }

}
