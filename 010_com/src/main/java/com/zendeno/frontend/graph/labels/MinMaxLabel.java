/*
 * Label that shows a graph series' value, either the latest one or the one nearest a chart
 * position, formatted by the owning graph panel. It listens to the series' graph data and
 * recomputes its text on the Swing event thread whenever the data changes. For non-timeline data
 * at a position, it can show the maximum and minimum of points within one pixel, if the
 * zendeno.minMaxLabels system property is set.
 */
package com.zendeno.frontend.graph.labels;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.agent.util.ints.IntList;
import com.zendeno.agent.util.longs.LongList;
import com.zendeno.core.graphs.GraphEvent;
import com.zendeno.core.graphs.GraphListener;
import com.zendeno.core.graphs.GraphSeries;
import com.zendeno.core.graphs.SeriesBuffer;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.histogram.ChartModel;

import javax.swing.JLabel;

public class MinMaxLabel extends JLabel implements GraphListener {

    /**
     * Boolean.getBoolean is false unless the system property is set to "true", so by default only
     * one value is shown.
     */
    private static final boolean minMaxEnabled = Boolean.getBoolean("zendeno.minMaxLabels");

    private GraphSeries series;
    /**
     * -1 means the latest value; any other value is a chart-relative x.
     */
    private int index;
    private AbstractGraphPanel<?> graph;
    private ChartModel zoom;

    public MinMaxLabel(GraphSeries series, AbstractGraphPanel<?> graph) {
        this(series, -1, graph, graph);
    }

    public MinMaxLabel(GraphSeries series, int index, AbstractGraphPanel<?> graph, ChartModel zoom) {
        this.series = series;
        this.index = index;
        this.graph = graph;
        this.zoom = zoom;

        updateText();

        // Registered for the label's whole life, so every change to the graph data triggers
        // updateText.
        series.getGraphData().addListener(this);
    }


    @Override
    public void graphChanged(GraphEvent event) {
        // Graph events may arrive on any thread, so the text is set on the event dispatch thread.
        GuiUtils.runOnEdt((Runnable)this::updateText);
    }

    private void updateText() {
        SeriesBuffer.Snapshot data = series.getSnapshot();
        int cnt = data.getCount();

        // An empty series shows blank text.
        if (cnt == 0) {
            setText("");
        } else {
            long max, min;

            // Timeline values come straight from GraphPainter, with no min/max aggregation.
            if (series.getGraphData().isTimeline()) {
                long value = GraphPainter.valueAt(index, series, zoom);
                setText(graph.formatAxisValue(value));
                return;
            } else {
                LongList values = data.getValues();

                // min equals max here, so formatRange always prints a single value.
                if (index == -1) {
                    max = values.get(cnt - 1);
                    min = max;
                } else {
                    // find the index closest to the requested length
                    IntList lengths = data.getLengths();
                    // Adding the scroll offset converts the chart x to an absolute length.
                    int requestedLength = index + graph.getScrollOffset();
                    int itemIndex = SeriesBuffer.binarySearch(lengths, requestedLength, cnt - 1);
                    if (itemIndex < 0) {
                        itemIndex = -itemIndex - 1;
                    }

                    // Clamps an insertion point past the end to the last entry.
                    itemIndex = Math.min(lengths.size() - 1, itemIndex);

                    // Looks at one neighbor on each side. With lengths [10,20,30] and a requested
                    // length of 24, the search lands on 30, and 20 is closer, so index 1 is used.
                    int dist = Math.abs(lengths.get(itemIndex) - requestedLength);
                    if (itemIndex > 0 && Math.abs(lengths.get(itemIndex - 1) - requestedLength) < dist) {
                        itemIndex--;
                    } else if (itemIndex < cnt - 1 && Math.abs(lengths.get(itemIndex + 1) - requestedLength) < dist) {
                        itemIndex++;
                    }

                    max = aggregate(itemIndex, Aggregate.MAX);
                    min = aggregate(itemIndex, Aggregate.MIN);
                }

                setText(formatRange(max, min));
            }
        }
    }

    private String formatRange(long max, long min) {
        // One value is shown when the flag is off or when both aggregates are equal.
        if (!minMaxEnabled || min == max) {
            return graph.formatAxisValue(max);
        } else {
            return FrontendMessages.getMessage("max.abbreviation") + " " + graph.formatAxisValue(max) + " "
                + FrontendMessages.getMessage("min.abbreviation") + " " + graph.formatAxisValue(min);
        }
    }

    /**
     * Combines the value at startIndex with each following value up to one pixel further on. With
     * 10 units per pixel and lengths 100, 105, 110, 125, the values at 100, 105 and 110 are
     * combined, and the loop stops at 125. Lengths must ascend, since the first point beyond one
     * pixel ends the scan.
     */
    private long aggregate(int startIndex, Aggregate f) {
        SeriesBuffer.Snapshot data = series.getSnapshot();

        // get the length and value
        int cnt = data.getCount();
        LongList values = data.getValues();
        IntList lengths = data.getLengths();
        int currentLength = lengths.get(startIndex);
        long value = values.get(startIndex);

        // combine all following values that lie within one pixel of the start position
        double unitsPerPixel = zoom.getUnitsPerPixel();

        int i = startIndex;
        while (++i < cnt && (lengths.get(i) - currentLength) / unitsPerPixel <= 1.0) {
            value = f.combine(value, values.get(i));
        }

        return value;
    }

    /**
     * The reduction used by aggregate: MAX keeps the larger of two values and MIN the smaller.
     */
    private static enum Aggregate {
        MIN {
            @Override public long combine(long a, long b) {
                return Math.min(a, b);
            }
        },

        MAX {
            @Override public long combine(long a, long b) {
                return Math.max(a, b);
            }
        };

        public abstract long combine(long a, long b);
    }

}
