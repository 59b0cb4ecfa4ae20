/*
 * Base view for graphs drawn from a GraphData model. Painting and hit finding go to GraphPainter,
 * the legend shows one colored icon per series with a live MinMaxLabel, and tooltips list every
 * series at a position. Values are multiplied by the data's value factor and divided by its scale
 * before they are shown. Positions come from two sources. For timeline data they come from
 * GraphPainter.getLengthsAt. Otherwise they come from the series snapshot's lengths, with mouse
 * snapping and tooltip titles choosing the nearest point. The summary label exists only after
 * createBaseLegendPanel has run, so updateSummary depends on that order.
 */
package com.zendeno.frontend.graph.labels;

import com.welneria.framework.gui.ColorIcon;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.text.Numbers;
import com.install4j.runtime.beans.LazyColor;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.util.ints.IntList;
import com.zendeno.core.graphs.GraphSeries;
import com.zendeno.core.graphs.SeriesBuffer;
import com.zendeno.core.graphs.model.GraphData;
import com.zendeno.core.graphs.model.SeriesKey;
import com.zendeno.frontend.charts.ProfileContext;
import com.zendeno.frontend.histogram.ChartModel;
import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.histogram.Panel;
import com.zendeno.frontend.histogram.RowComponent;
import com.zendeno.frontend.histogram.ViewBase;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractGraphPanel<F extends ProfileContext> extends ViewBase<F> implements GraphPainter.Callback {

    /**
     * Up to two fraction digits, with no trailing zeros: 5.5 gives "5.5" and 3.0 gives "3".
     */
    private final static DecimalFormat decimalFormat = new DecimalFormat("#0.##");

    /**
     * Base minimum grid step in data units; getMinimumGridStep multiplies it by the scale when the
     * scale is above 1.
     */
    public static final int GRID_STEP = 10;

    private StyledLabel summaryLabel;
    /**
     * The same object that is passed to the superclass, kept here with its graph type.
     */
    private GraphModel<F, ?> model;

    protected AbstractGraphPanel(GraphModel<F, ?> kAbstractGraphModel) {
        super(kAbstractGraphModel);
        model = kAbstractGraphModel;

        // Called from the constructor, so a subclass override of hasSummaryLabel runs before the
        // subclass fields are initialized.
        if (hasSummaryLabel()) {
            initLegend();
        }
    }

    public GraphModel<F, ?> getGraphModel() {
        return (GraphModel<F, ?>) super.getDisplay();
    }

    protected boolean hasSummaryLabel() {
        return true;
    }

    @Override
    public String getCurrentValueText() {
        return formatValue(getCurrentValue());
    }

    public String formatValue(long value) {
        return model.getGraphData().formatValue(value);
    }

    @Override
    protected long getValueAt(int i) {
        GraphData graphData = model.getGraphData();

        return graphData.getValue(i, getCurrentValue());
    }

    @Override
    protected int getDefaultHeight() {
        return 50;
    }

    @Override
    public void exportData(PrintWriter pw, File importDir) {
        GraphData graphData = model.getGraphData();

        // Exports each series in the order the data's iterator returns them, using its name and
        // color.
        for (Iterator<GraphSeries> it = graphData.seriesIterator(); it.hasNext(); ) {
            GraphSeries series = it.next();
            exportSeries(series.getName(), series.getColor(), pw, importDir);
        }
    }

    /**
     * summaryLabel is null until createBaseLegendPanel has run, so this must not be called before
     * the legend exists.
     */
    public void updateSummary() {
        String labelText = model.getGraphData().getSummary();
        // An empty summary hides the label, and the separator bound to it in createBaseLegendPanel
        // hides with it.
        summaryLabel.setVisible(!labelText.isEmpty());
        StyledLabelBuilder.setStyledText(summaryLabel, labelText);
    }

    @Override
    protected JPanel createLegendPanel() {
        JPanel innerPanel = createBaseLegendPanel();
        GraphData graphData = model.getGraphData();

        for (Iterator<GraphSeries> it = graphData.seriesIterator(); it.hasNext(); ) {
            addSeries(it.next(), innerPanel);
        }

        return innerPanel;
    }

    @Override
    protected JPanel createBaseLegendPanel() {
        JPanel basePanel = super.createBaseLegendPanel();
        // The summary label comes first in the legend and stays hidden until updateSummary
        // supplies non-empty text.
        basePanel.add(summaryLabel = new StyledLabel(), getCellConstraint());
        summaryLabel.setVisible(false);
        basePanel.add(GuiUtils.bindVisibility(GuiUtils.newThickSeparator(), summaryLabel), "growy, " + getCellConstraint());
        return basePanel;
    }

    protected void addSeries(GraphSeries series, JPanel panel) {
        panel.add(createSeriesIcon(series).createLabel());
        // With value labels, each series gets an icon, "name:" and a MinMaxLabel with index -1,
        // which shows the latest value. Otherwise it gets just the icon and the name.
        if (showsValueLabels()) {
            panel.add(new JLabel(series.getName() + ":"));
            panel.add(new MinMaxLabel(series, this), getCellConstraint());
        } else {
            panel.add(new JLabel(series.getName()), getCellConstraint());
        }
    }

    /**
     * Formats a graph value. The value factor of the graph data is applied unless isTrendOrBandwidth is set,
     * the result is then divided by the scale of the graph data.
     */
    @Override
    public String formatScaledValue(long scaledValue, boolean unscaledValue, boolean isTrendOrBandwidth, boolean bigNumber) {
        GraphData axis = model.getGraphData();

        // For example, scaledValue 250 with value factor 2 gives 500, while trend or bandwidth
        // values use a factor of 1.0. The cast truncates toward zero.
        long value = (long) (scaledValue * (isTrendOrBandwidth ? 1.0 : axis.getValueFactor()));

        double scale = axis.getScale();

        if (scale == 1.0) {
            return Numbers.format(value);
        } else if (unscaledValue) {
            // Exact multiples print as whole numbers: value 500 with scale 100 gives "5". Value
            // 550 gives "5.5" through decimalFormat for trend or bandwidth; other values go to
            // formatDouble, which divides by the scale itself.
            if (value % scale == 0) {
                return String.valueOf((long)(value / scale));
            } else if (isTrendOrBandwidth) {
                return decimalFormat.format(1.0 * value / scale);
            } else {
                return formatDouble(1.0 * value, false);
            }
        } else {
            // Scaled values use the data's own NumberFormat on value divided by scale.
            return String.valueOf(axis.getNumberFormat().format(1.0 * value / scale));
        }
    }

    @Override
    protected boolean needsFractions() {
        // Dividing by a scale above 1 can produce fractions even when the raw values are whole
        // numbers.
        return super.needsFractions() || model.getGraphData().getScale() > 1.0;
    }

    @Override
    protected String formatDouble(double value, boolean withSuffix) {
        // Callers pass unscaled values, because the division by the scale happens here.
        return super.formatDouble(value / model.getGraphData().getScale(), withSuffix);
    }

    protected boolean showsValueLabels() {
        return true;
    }

    @Override
    protected int getTopMargin() {
        return 0;
    }

    @Override
    protected int getGridSpacing() {
        return 10;
    }

    @Override
    protected long getMinimumGridStep() {
        // For example, scale 1000 gives a step of 10000, while scale 0.5 is raised to 1 and gives
        // 10.
        return (long)(GRID_STEP * Math.max(1.0, model.getGraphData().getScale()));
    }

    @Override
    public long getUpperBound() {
        return getTimeBound(this);
    }

    /**
     * Timeline data asks GraphPainter for the bound under the given chart model; other data ends
     * at its data length.
     */
    public long getTimeBound(ChartModel<F> chartModel) {
        GraphData bounds = model.getGraphData();
        if (bounds.isTimeline()) {
            return GraphPainter.getTimeBound(bounds, chartModel);
        } else {
            return bounds.getDataLength();
        }
    }

    @Override
    protected void paintGraph(Graphics2D g2d, int height, int componentWidth, List<Runnable> flushTasks) {
        GraphPainter.paint(model.getGraphData(), height, componentWidth, this, this, this, g2d, flushTasks);
    }

    protected GraphHit findHit(GraphSeries series, int x, int y) {
        return GraphPainter.findHit(series, x, y, this, this);
    }

    /**
     * Empty by default, so no hit highlight is drawn unless a subclass paints one.
     */
    @Override
    public void paintHit(GraphSeries series, GraphHit hit, Graphics2D g2d) {

    }

    @Override
    protected Point snapPoint(Point mouseLocation) {
        // Without a mouse position there is no snap point.
        if (mouseLocation == null) {
            return null;
        }

        int x = toChartX(mouseLocation.x);
        // findIndex returns a chart-relative x rather than a list index, and toScreenX converts it
        // for display; -1 means nothing to snap to.
        int index = findIndex(x, this, this);
        if (index < 0) {
            return null;
        }

        // Only x is snapped, and the mouse's y is kept.
        int screenX = toScreenX(index);
        return new Point(screenX, mouseLocation.y);
    }

    /**
     * Maps chart x to the chart x of the nearest data point of the selected or first series. It
     * returns -1 when there is no series, no timeline lengths, or no point close enough. For
     * timeline data the result is the middle of the bucket that contains x.
     */
    public static int findIndex(int x, ChartModel<?> chartModel, AbstractGraphPanel<?> graph) {


        GraphSeries graphData = graph.firstSeries();
        if (graphData == null) {
            return -1;
        }


        // get length array
        SeriesBuffer.Snapshot axis = graphData.getSnapshot();
        boolean isTimeline = graph.model.getGraphData().isTimeline();
        IntList lengthArray;
        int maxIndex;
        if (isTimeline) {
            // Timeline lengths depend on x and the chart model; null means there is no data there.
            lengthArray = GraphPainter.getLengthsAt(x, graphData, chartModel);
            if (lengthArray == null) {
                return -1;
            }
            maxIndex = lengthArray.size() - 1;
        } else {
            // The snapshot count, not the list size, limits the usable entries.
            lengthArray = axis.getLengths();
            maxIndex = axis.getCount() - 1;
        }

        // find the x or index value to be returned
        int absoluteX = x + chartModel.getScrollOffset();
        int itemIndex = nearestIndex(absoluteX, lengthArray, maxIndex, isTimeline);
        if (itemIndex < 0) {
            return -1;
        }


        int absoluteLength = lengthArray.get(itemIndex);

        if (isTimeline) {
            int prevLength;
            if (itemIndex > 0) {
                prevLength = lengthArray.get(itemIndex - 1);
            } else {
                // The first bucket has no predecessor, so its start is taken as 40 pixels earlier,
                // but not before the scroll offset. For example, length 1000, 5 units per pixel
                // and scroll 900 give max(900, 800) = 900, a midpoint of 950 and a result of 50.
                prevLength = (int) Math.max(chartModel.getScrollOffset(), absoluteLength - chartModel.getUnitsPerPixel() * 40);
            }

            return (absoluteLength + prevLength) / 2 - chartModel.getScrollOffset();
        } else {
            // Rejects points more than 50 pixels to the left of the mouse. For example, at 2 units
            // per pixel, absoluteX 300 and length 150 differ by 150, which is over 100, so the
            // result is -1. Points to the right are never rejected.
            if (absoluteX - absoluteLength > chartModel.getUnitsPerPixel() * 50) {
                return -1;
            }

            return absoluteLength - chartModel.getScrollOffset();
        }
    }

    /**
     * A negative search result encodes an insertion point as -(point)-1, which is decoded here and
     * then clamped to maxIndex. Timeline data keeps the first length at or above x. Other data
     * takes the closer neighbor: lengths [10,20,30] and x 24 give 2, then 1, because |20-24| <
     * |30-24|.
     */
    private static int nearestIndex(int absoluteX, IntList lengthArray, int maxIndex, boolean isTimeline) {
        int itemIndex = SeriesBuffer.binarySearch(lengthArray, absoluteX, maxIndex);
        if (itemIndex < 0) {
            itemIndex = -itemIndex - 1;
        }
        if (itemIndex > maxIndex) {
            return maxIndex;
        }

        if (isTimeline) {
            return itemIndex;
        }

        if (itemIndex > 0 && Math.abs(lengthArray.get(itemIndex - 1) - absoluteX) < Math.abs(lengthArray.get(itemIndex) - absoluteX)) {
            itemIndex--;
        }
        return itemIndex;
    }

    @Override
    protected boolean hasRowSelection() {
        // Graph views have no row selection.
        return false;
    }

    /**
     * The selected series wins; otherwise the first value in the map's iteration order is
     * returned, or null when the map is empty.
     */
    private GraphSeries firstSeries() {
        GraphData axis = model.getGraphData();
        SeriesKey selectedIntervalKey = axis.getSelectedKey();
        if (selectedIntervalKey != null) {
            return axis.getSeries(selectedIntervalKey);
        }

        Map<SeriesKey, GraphSeries> seriesMap = axis.getSeriesMap();
        for (GraphSeries series : seriesMap.values()) {
            return series;
        }

        return null;
    }

    @Override
    protected int getTickCount() {
        return 7;
    }

    @Override
    public RowComponent createTooltip(int rowIndex, ChartModel chartModel) {

        // A title line followed by one row per series.
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.setOpaque(false);
        panel.add(new JLabel(tooltipTitle(rowIndex, chartModel)), "wrap unrel");

        addSeriesRows(rowIndex, chartModel, panel);
        return new RowComponent(panel);
    }

    private String tooltipTitle(int rowIndex, ChartModel chartModel) {
        // Timeline titles show a position plus or minus half a bucket width, falling back to the
        // plain position when no range can be computed.
        if (model.getGraphData().isTimeline()) {
            String range = tooltipRange(rowIndex, chartModel);
            if (range != null) {
                return range;
            }
        }

        return formatPosition(rowIndex);
    }

    private String tooltipRange(int rowIndex, ChartModel chartModel) {

        GraphSeries graphData = firstSeries();
        if (graphData == null) {
            return null;
        }

        IntList lengthArray = GraphPainter.getLengthsAt(rowIndex, graphData, chartModel);
        if (lengthArray == null) {
            return null;
        }

        int absoluteX = rowIndex + getScrollOffset();
        int i = nearestIndex(absoluteX, lengthArray, lengthArray.size(), false);

        int msTime;
        if (i > 0) {
            // Half the distance to the previous length: 1000 and 1200 give ±100.
            msTime = (lengthArray.get(i) - lengthArray.get(i - 1)) / 2;
        } else {
            // The first bucket is assumed to be 40 pixels wide, so 5 units per pixel gives ±100.
            msTime = (int)(40 * chartModel.getUnitsPerPixel()) / 2;
        }
        return chartModel.formatPosition(rowIndex) + " \u00B1 " + chartModel.formatDuration(msTime);
    }

    private void addSeriesRows(int rowIndex, ChartModel chartModel, JPanel panel) {
        for (Iterator<GraphSeries> it = seriesIterator(); it.hasNext(); ) {
            GraphSeries series = it.next();

            addSeriesRow(series, rowIndex, chartModel, panel);
        }
    }

    /**
     * Overridable source of the series listed in tooltips.
     */
    protected Iterator<GraphSeries> seriesIterator() {
        GraphData graphData = model.getGraphData();
        return graphData.seriesIterator();
    }

    protected void addSeriesRow(GraphSeries series, int rowIndex, ChartModel chartModel, JPanel panel) {
        panel.add(createSeriesIcon(series).createLabel(), "split");
        panel.add(new JLabel(series.getName() + ": "));
        // Tooltip labels are tied to this row and chart model, unlike the legend labels, which use
        // index -1.
        panel.add(new MinMaxLabel(series, rowIndex, this, chartModel), "wrap");
    }

    protected ColorIcon createSeriesIcon(GraphSeries series) {
        // The icon wraps the series' getColor method rather than a fixed color value.
        return new ColorIcon(new LazyColor(series::getColor), ColorIcon.labelForeground);
    }

    @Override
    public Display getDisplay() {
        return getGraphModel();
    }

    @Override
    public Panel getPanel() {
        return getGraphModel();
    }

}
