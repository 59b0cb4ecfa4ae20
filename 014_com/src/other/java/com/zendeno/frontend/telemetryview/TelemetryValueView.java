/*
 * Base for comparisons that reduce each snapshot's telemetry to one value per series. Subclasses
 * supply a template metric through getCurrentTelemetry and the snapshot's matching metric through
 * selectTelemetry. updateValues pairs series by key id and appends, at the snapshot index, the
 * value chosen by the telemetryValueType option: the last sample, the largest sample, or the
 * sample at a named bookmark. The template is also what the content view charts.
 */
package com.zendeno.frontend.telemetryview;

import com.zendeno.core.model.Bookmark;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.metrics2.DataSeries;
import com.zendeno.core.telemetry.MetricFactory;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.metrics2.MetricState;
import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.analysis.Comparison;
import com.zendeno.frontend.comparison.analysis.ComparisonInfo;
import com.zendeno.frontend.comparison.analysis.ParameterValue;
import com.zendeno.frontend.comparison3.ComparedValueType;
import com.zendeno.frontend.widgets.ExportableView;

import java.util.List;

public abstract class TelemetryValueView
extends Comparison {
    /**
     * Set by readState and switched on in updateValues for every non-empty series buffer.
     */
    private ComparedValueType valueType;

    protected TelemetryValueView(ComparisonInfo info, AnalysisHost analysisHost) {
        super(info, analysisHost);
    }

    protected abstract MetricBase selectTelemetry(SnapshotData snapshotData);

    protected abstract MetricBase getCurrentTelemetry();

    @Override
    public void readState() {
        super.readState();
        this.valueType = (ComparedValueType)this.readOption("telemetryValueType", this.getInfo().getOptions());
    }

    @Override
    public void updateValues(int snapshotIndex, SnapshotData snapshotData) throws SnapshotException {
        super.updateValues(snapshotIndex, snapshotData);
        MetricState metricState = this.selectTelemetry(snapshotData);
        // A subclass that returns null, for example for a missing memory pool, leaves this
        // snapshot without values.
        if (metricState == null) {
            return;
        }
        for (MetricSeries metricSeries : this.getCurrentTelemetry().getSeriesMap().values()) {
            MetricSeries snapshotSeries = (MetricSeries)metricState.getSeriesMap().get(metricSeries.getKey().getId());
            // Series missing from the snapshot get no value at this index.
            if (snapshotSeries == null) continue;
            DataSeries.Buffer buffer = snapshotSeries.getBuffer();
            long value = 0L;
            // An empty buffer records 0.
            if (buffer.getCount() > 0) {
                switch (this.valueType) {
                    case CURRENT: {
                        value = this.currentValue(buffer);
                        break;
                    }
                    case MAXIMUM: {
                        value = this.maximumValue(buffer);
                        break;
                    }
                    case BOOKMARK: {
                        value = this.bookmarkValue(buffer, snapshotData);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            metricSeries.addValue(value, snapshotIndex);
        }
    }

    private long currentValue(DataSeries.Buffer buffer) {
        // Takes the most recent sample, at position count minus one.
        return buffer.getValues().get(buffer.getCount() - 1);
    }

    private long maximumValue(DataSeries.Buffer buffer) {
        int count = buffer.getCount();
        // Because the maximum starts at 0, a series with only negative samples reports 0.
        long max = 0L;
        for (int i = 0; i < count; ++i) {
            max = Math.max(max, buffer.getValues().get(i));
        }
        return max;
    }

    private long bookmarkValue(DataSeries.Buffer buffer, SnapshotData snapshotData) {
        // The bookmark option must be present here, and its label is matched against bookmark
        // names in each snapshot.
        Bookmark bookmark = (Bookmark)((ParameterValue)this.getInfo().getOptions().get("bookmark")).getValue();
        Bookmark matchingBookmark = this.findMatchingBookmark(bookmark, snapshotData.getMetrics().getBookmarks());
        if (matchingBookmark == null) {
            // A snapshot without the bookmark logs to stderr and records 0 instead of failing.
            System.err.println("Cannot find bookmark '" + bookmark.getLabel() + "' in snapshot '" + snapshotData.getFile().getPath() + "'");
            return 0L;
        }
        int position = DataSeries.binarySearch(buffer.getIndices(), matchingBookmark.getSampleIndex(), buffer.getCount() - 1);
        // a negative search result is mapped to a position near the insertion point
        if (position < 0) {
            position = -position;
        }
        // Example: with 5 samples, a search result of -3 becomes 3 and stays 3, and any position
        // past the end is clamped to index 4.
        int index = Math.min(position, buffer.getCount() - 1);
        return buffer.getValues().get(index);
    }

    private Bookmark findMatchingBookmark(Bookmark bookmark, List<Bookmark> list) {
        for (Bookmark candidate : list) {
            String name = bookmark.getLabel();
            if (!candidate.getName().equals(name)) continue;
            return candidate;
        }
        return null;
    }

    @Override
    protected ExportableView<AnalysisHost> createContentView() {
        return new TelemetryContentView(this, this.getCurrentTelemetry());
    }

    @Override
    public int getFlags() {
        // Adds 0x10 to the inherited flags.
        return super.getFlags() | 0x10;
    }

    protected MetricBase createTelemetry(ComparisonType comparisonType) {
        MetricBase metricBase = comparisonType.createMetric(MetricFactory.create());
        // New templates start at position 0, as getCurrentTelemetry in TelemetryComparison also
        // relies on.
        metricBase.setPosition(0);
        return metricBase;
    }
}
