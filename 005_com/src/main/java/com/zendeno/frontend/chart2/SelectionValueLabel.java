/*
 * Label bound to one session series that shows a formatted value: the last sample when x is -1,
 * otherwise the sample nearest to x. The constructor renders the text once and registers the label
 * as a listener on the series state, and every state change re-renders it through
 * SwingUtils.runLater. For sampled series the value comes from ChartRenderer.valueAt. For other
 * series the recorded times are searched and samples close to the chosen one are merged into a max
 * and min.
 */
package com.zendeno.frontend.chart2;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.profile.AbstractTimeSeries;
import com.zendeno.core.series.SeriesListener;
import com.zendeno.core.profile.SessionEvent;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.profile.SeriesState;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.core.util.collections.primitive.SampleCounter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.chart.AbstractTimeRuler;

import javax.swing.JLabel;

/**
 * Shows a series value, either the latest one or the one nearest a given x. Min and max are shown
 * only when the zendeno.minMaxLabels system property is true.
 */
@SuppressWarnings("serial")
public class SelectionValueLabel extends JLabel implements SeriesListener {
    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    private static final boolean showMinMaxLabels = Boolean.getBoolean("zendeno.minMaxLabels");

    private SessionSeries data;
    /**
     * Chart x relative to the start offset, or -1 to show the latest value.
     */
    private int x;
    private TelemetryChart<?> graph;
    private AbstractTimeRuler scale;

    public SelectionValueLabel(SessionSeries data, TelemetryChart<?> graph) {
        // x = -1 selects the latest value, and the chart also serves as the time ruler.
        this(data, -1, graph, graph);
    }

    public SelectionValueLabel(SessionSeries data, int x, TelemetryChart<?> graph, AbstractTimeRuler scale) {
        this.data = data;
        this.x = x;
        this.graph = graph;
        this.scale = scale;

        updateText();
        data.createState().addListener(this);
    }

    @Override
    public void onStateChanged(SessionEvent event) {
        // The text update is deferred through SwingUtils.runLater instead of being run inside the
        // state callback.
        SwingUtils.runLater(this::updateText);
    }

    private void updateText() {
        SeriesState state = data.getState();
        int count = state.size();
        // An empty series shows blank text, which also keeps count - 1 from indexing at -1.
        if (count == 0) {
            setText("");
        } else if (data.createState().isSampled()) {
            long value = ChartRenderer.valueAt(x, data, scale);
            setText(graph.formatValue(value));
        } else {
            SampleCounter values = state.getValues();

            long maxValue, minValue;
            if (x == -1) {
                // With x == -1 both bounds are the last sample, so formatRange prints a single
                // value.
                maxValue = minValue = values.get(count - 1);
            } else {
                Intervals times = state.getTimes();
                // Adding the chart start offset converts the chart x to the series' time axis.
                int target = x + graph.getStartOffset();
                int index = AbstractTimeSeries.binarySearch(times, target, count - 1);
                // A negative result is turned back into the insertion point, so -4 becomes index
                // 3.
                if (index < 0) {
                    index = -index - 1;
                }
                // An insertion point past the end is clamped to the last sample.
                index = Math.min(times.size() - 1, index);

                // Steps to a neighbour only when it is strictly closer. With times 10, 20, 30 and
                // target 18, index 1 stays because its distance is 2. With target 14, index 1 has
                // distance 6, so the code steps back to index 0 at distance 4.
                int overshootDistance = Math.abs(times.get(index) - target);
                if (index > 0 && Math.abs(times.get(index - 1) - target) < overshootDistance) {
                    index--;
                } else if (index < count - 1 && Math.abs(times.get(index + 1) - target) < overshootDistance) {
                    index++;
                }

                // Both bounds start at the chosen sample and absorb the samples that follow, so a
                // dense cluster can show a range.
                maxValue = valueAt(index, Aggregate.MAX);
                minValue = valueAt(index, Aggregate.MIN);
            }

            setText(formatRange(maxValue, minValue));
        }
    }

    private String formatRange(long maxValue, long minValue) {
        // The min appears only when the flag is set and it differs from the max; otherwise only
        // the max is shown.
        if (showMinMaxLabels && minValue != maxValue) {
            return FrontendMessages.getMessage("max.abbreviation") + " " + graph.formatValue(maxValue) + " " + FrontendMessages.getMessage("min.abbreviation")
                    + " " + graph.formatValue(minValue);
        } else {
            return graph.formatValue(maxValue);
        }
    }

    /**
     * Folds each following sample into the start value while the time difference divided by
     * getPixelsPerUnit() is at most 1.0, and stops at the first sample beyond that. With
     * pixelsPerUnit 2 and times 100, 101, 102, 103, the distances are 0.5, 1.0 and 1.5, so samples
     * 100 through 102 are merged.
     */
    private long valueAt(int index, Aggregate aggregate) {
        SeriesState state = data.getState();
        int count = state.size();
        SampleCounter values = state.getValues();
        Intervals times = state.getTimes();

        int time = times.get(index);
        long maxValue = values.get(index);
        double pixelsPerUnit = scale.getPixelsPerUnit();
        // merge following samples that fall within one pixel of the first one
        while (++index < count && (times.get(index) - time) / pixelsPerUnit <= 1.0) {
            maxValue = aggregate.apply(maxValue, values.get(index));
        }
        return maxValue;
    }

    /**
     * Combining rule passed to valueAt, so a single loop yields either the max or the min.
     */
    private static enum Aggregate {
        MIN {
            @Override
            public long apply(long v1, long v2) {
                return Math.min(v1, v2);
            }
        },
        MAX {
            @Override
            public long apply(long v1, long v2) {
                return Math.max(v1, v2);
            }
        };

        public abstract long apply(long v1, long v2);
    }
}
