/*
 * Value-axis chart for a metric telemetry supplied by a DataFeedChart controller. The header gets
 * a colour swatch, a name and a live SelectionValueLabel for each series. Axis values are
 * formatted by applying the telemetry's ratio and divisor, and painting and sampled-value lookup
 * are delegated to ChartRenderer. Mouse positions snap to a sample of the first series through
 * getSelectionX. Tooltips show a heading for the position and then a value row for each series.
 * The constructor calls initialize() unless a subclass returns false from isInitOnCreate.
 */
package com.zendeno.frontend.chart2;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.classfile.NumberFormatter;
import com.install4j.runtime.beans.LazyColor;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.profile.AbstractTimeSeries;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.stats.Line;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.profile.SeriesState;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.BookmarkBalloon;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.chart.ValueAxis;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class TelemetryChart<F extends ActiveViewHolder> extends ValueAxis<F> implements ChartRenderer.PointPainter {
    /**
     * Used only for pure, rounded values that do not divide evenly, giving at most two decimals,
     * e.g. 1.5.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#0.##");

    private static final int DEFAULT_WIDTH = 50;
    private static final int ZERO_OFFSET = 0;
    private static final int DEFAULT_ROW_HEIGHT = 10;
    private static final int MAX_LABEL_DISTANCE = 50;
    /**
     * Equal to DEFAULT_ROW_HEIGHT and returned as the bottom inset.
     */
    public static final int DEFAULT_PADDING = DEFAULT_ROW_HEIGHT;

    /**
     * Also read directly by the static getSelectionX through graph.controller.
     */
    private DataFeedChart<F, ?> controller;

    private StyledLabel summaryLabel;

    protected TelemetryChart(DataFeedChart<F, ?> controller) {
        super(controller);
        this.controller = controller;
        // initialize() runs before any subclass field initializer or constructor body. A subclass
        // that needs its own state first returns false here and calls initialize() later.
        if (isInitOnCreate()) {
            initialize();
        }
    }

    public DataFeedChart<F, ?> getController() {
        return (DataFeedChart<F, ?>) super.getHolder();
    }

    protected boolean isInitOnCreate() {
        return true;
    }

    @Override
    public String getUnitSuffix() {
        return formatTelemetry(getUnitValue());
    }

    public String formatTelemetry(long definition) {
        return controller.getTelemetry().formatValue(definition);
    }

    @Override
    protected long describeAt(int x) {
        return controller.getTelemetry().valueAt(x, getUnitValue());
    }

    @Override
    protected int getBarHeight() {
        return DEFAULT_WIDTH;
    }

    @Override
    public void exportData(PrintWriter writer, File file) {
        for (Iterator<SessionSeries> it = controller.getTelemetry().iterateSeries(); it.hasNext();) {
            SessionSeries series = it.next();
            exportSeries(series.getLabel(), series.getColor(), writer, file);
        }
    }

    public void updateSummary() {
        String allocationsCaption = controller.getTelemetry().getAllocationsNote();
        // Needs createLayoutPanel to have run, since that creates summaryLabel. An empty note
        // hides the label, and the text is set either way.
        summaryLabel.setVisible(!allocationsCaption.isEmpty());
        StyledLabelBuilder.setStyledText(summaryLabel, allocationsCaption);
    }

    @Override
    protected JPanel createContentComponent() {
        // The overridden createLayoutPanel adds the summary label and separator first, so the
        // series rows follow them.
        JPanel topPanel = createLayoutPanel();
        for (Iterator<SessionSeries> it = controller.getTelemetry().iterateSeries(); it.hasNext();) {
            SessionSeries data = it.next();
            addSeriesRow(data, topPanel);
        }
        return topPanel;
    }

    @Override
    protected JPanel createLayoutPanel() {
        JPanel layoutPanel = super.createLayoutPanel();
        summaryLabel = new StyledLabel();
        // Hidden until updateSummary finds a non-empty note.
        summaryLabel.setVisible(false);
        layoutPanel.add(summaryLabel, getLabelConstraints());
        layoutPanel.add(SwingUtils.bindState((Component) SwingUtils.verticalSeparator(), (JComponent) summaryLabel),
                "growy, " + getLabelConstraints());
        return layoutPanel;
    }

    protected void addSeriesRow(SessionSeries data, JPanel topPanel) {
        topPanel.add(createSwatch(data).createLabel());
        // With value labels enabled, each row gets a "name:" label and a SelectionValueLabel that
        // tracks the latest value (x = -1). Otherwise the row shows only the name.
        if (showValueLabels()) {
            topPanel.add(new JLabel(data.getLabel() + ":"));
            topPanel.add(new SelectionValueLabel(data, this), getLabelConstraints());
        } else {
            topPanel.add(new JLabel(data.getLabel()), getLabelConstraints());
        }
    }

    @Override
    public String formatAbbreviated(long unit, boolean rounded, boolean pure, boolean milli) {
        MetricSeries telemetry = controller.getTelemetry();
        long value = (long) (unit * (pure ? 1 : telemetry.getRatio()));
        double valueDivisor = telemetry.getDivisor();
        if (valueDivisor == 1) {
            return NumberFormatter.formatLong(value);
        } else if (rounded) {
            if (value % valueDivisor == 0) {
                return String.valueOf((long) (value / valueDivisor));
            } else if (pure) {
                return decimalFormat.format(1. * value / valueDivisor);
            } else {
                return formatNumber(1. * value, false);
            }
        } else {
            return String.valueOf(telemetry.getFormat().format(1. * value / valueDivisor));
        }
    }

    @Override
    protected boolean isScaled() {
        // A divisor above 1 counts as scaled even when the superclass says otherwise.
        return super.isScaled() || controller.getTelemetry().getDivisor() > 1;
    }

    @Override
    protected String formatNumber(double value, boolean pure) {
        return super.formatNumber(value / controller.getTelemetry().getDivisor(), pure);
    }

    protected boolean showValueLabels() {
        return true;
    }

    @Override
    protected int getTopInset() {
        return ZERO_OFFSET;
    }

    @Override
    protected int getBottomInset() {
        return DEFAULT_PADDING;
    }

    @Override
    protected long getScrollUnit() {
        // The scroll step is 10 times the divisor and never less than 10: divisor 1000 gives
        // 10000, and divisor 0.5 gives 10.
        return (long) (DEFAULT_ROW_HEIGHT * Math.max(1, controller.getTelemetry().getDivisor()));
    }

    @Override
    public long getMaxValue() {
        // The chart itself is passed as the time ruler.
        return aggregateValue(this);
    }

    public long aggregateValue(AbstractTimeRuler<F> scale) {
        MetricSeries telemetry = controller.getTelemetry();
        // Sampled telemetry is aggregated by ChartRenderer over the given ruler; otherwise the
        // latest value is used as the maximum.
        if (telemetry.isSampled()) {
            return ChartRenderer.aggregateSeries(telemetry, scale);
        } else {
            return telemetry.getLatestValue();
        }
    }

    @Override
    protected void paintExtras(Graphics2D g, int left, int right, List<Runnable> afterPaint) {
        ChartRenderer.paintAll(controller.getTelemetry(), left, right, this, this, this, g, afterPaint);
    }

    protected ChartSeries createChartSeries(SessionSeries file, int left, int right) {
        return ChartRenderer.buildSeries(file, left, right, this, this);
    }

    @Override
    public void paintSeries(SessionSeries file, ChartSeries data, Graphics2D g) {
    }

    @Override
    protected Point getSnappedPoint(Point p) {
        // With no mouse position there is no snap point.
        if (p == null) {
            return null;
        }

        // Converts the window x to chart x, snaps it to a sample and converts it back. A negative
        // selection means there is nothing to snap to, and null is returned.
        int realX = xToValue(p.x);
        int selectionX = getSelectionX(realX, this, this);
        if (selectionX < 0) {
            return null;
        }

        int windowX = indexToX(selectionX);
        p = new Point(windowX, p.y);
        return p;
    }

    /**
     * Only works on sorted series
     */
    public static int getSelectionX(int clickX, AbstractTimeRuler<?> scale, TelemetryChart<?> graph) {
        Intervals times;
        int max;
        // Only the default series, or else the first in the map, decides the snap position for all
        // series.
        SessionSeries series = graph.getFirstFile();
        if (series == null) {
            return -1;
        }
        SeriesState state = series.getState();
        boolean sampled = graph.controller.getTelemetry().isSampled();
        // For sampled telemetry ChartRenderer supplies the sample times at the click, where null
        // means none. Raw series search all of their recorded times.
        if (sampled) {
            times = ChartRenderer.timesAt(clickX, series, scale);
            if (times == null) {
                return -1;
            }
            max = times.size() - 1;
        } else {
            times = state.getTimes();
            max = state.size() - 1;
        }

        // Click x plus the start offset gives the absolute time being searched.
        int target = clickX + scale.getStartOffset();
        int index = findNearestIndex(target, times, max, sampled);

        // An empty series reaches this with -1, because findNearestIndex clamps to max = -1.
        if (index < 0) {
            return -1;
        } else {
            int exactX = times.get(index);
            int exactRealX;
            // For sampled data the result is the midpoint between this sample's time and the
            // previous one. With times 100 and 140 and offset 20, that is (140 + 100) / 2 - 20 =
            // 100. The first sample instead pairs with a point 40 × pixelsPerUnit earlier, but
            // never before the start offset.
            if (sampled) {
                if (index > 0) {
                    exactRealX = times.get(index - 1);
                } else {
                    exactRealX = (int) Math.max(scale.getStartOffset(), exactX - scale.getPixelsPerUnit() * DEFAULT_ROW_HEIGHT * 4);
                }
                return (exactX + exactRealX) / 2 - scale.getStartOffset();
            } else {
                // For raw data the snap is rejected when the click lies more than 50 ×
                // pixelsPerUnit after the sample. With pixelsPerUnit 2, a sample at 500 and a
                // target of 620 gives -1. A sample after the click is never rejected.
                if (target - exactX > scale.getPixelsPerUnit() * MAX_LABEL_DISTANCE) {
                    return -1;
                }
                int exactScreenX = exactX - scale.getStartOffset();
                return exactScreenX;
            }
        }
    }

    /**
     * Binary search gives the exact index or the insertion point, clamped to max. For raw data the
     * earlier neighbour wins only when strictly closer, so ties go to the later sample. Sampled
     * data keeps the insertion point. With times 10 and 20, target 14 gives index 0 for raw data
     * and index 1 for sampled data, and target 15 gives index 1 for both.
     */
    private static int findNearestIndex(int target, Intervals xValues, int max, boolean sampled) {
        int index = AbstractTimeSeries.binarySearch(xValues, target, max);
        if (index < 0) {
            index = -index - 1;
        }

        if (index > max) {
            return max;
        } else if (sampled || index <= 0 || Math.abs(xValues.get(index - 1) - target) >= Math.abs(xValues.get(index) - target)) {
            return index;
        } else {
            return index - 1;
        }
    }

    /**
     * Prefers the telemetry's default key. Otherwise it returns the first value of the series map
     * in iteration order, or null when the map is empty.
     */
    private SessionSeries getFirstFile() {
        MetricSeries telemetry = controller.getTelemetry();
        Line defaultKey = telemetry.defaultKey();
        if (defaultKey != null) {
            return telemetry.getSeries(defaultKey);
        } else {
            for (Iterator<SessionSeries> it = telemetry.getSeriesMap().values().iterator(); it.hasNext();) {
                return it.next();
            }
            return null;
        }
    }

    @Override
    protected boolean isHoverEnabled() {
        return false;
    }

    @Override
    protected int getCursorMargin() {
        return 7;
    }

    @Override
    public BookmarkBalloon createTooltip(int x, AbstractTimeRuler ruler) {
        // The heading describes the position, then each series gets a swatch, name and value row
        // built for the same x and ruler.
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.setOpaque(false);
        panel.add(new JLabel(describe(x, ruler)), "wrap unrel");
        addValueRows(x, ruler, panel);
        return new BookmarkBalloon(panel);
    }

    private String describe(int x, AbstractTimeRuler scale) {
        // Sampled telemetry shows the position with a ± spread. Raw data, or a sampled lookup that
        // finds nothing, falls back to zoomOutAt.
        if (controller.getTelemetry().isSampled()) {
            String average = formatAverage(x, scale);
            if (average != null) {
                return average;
            }
        }
        return zoomOutAt(x);
    }

    private String formatAverage(int x, AbstractTimeRuler scale) {
        SessionSeries series = getFirstFile();
        if (series == null) {
            return null;
        }

        Intervals times = ChartRenderer.timesAt(x, series, scale);
        if (times == null) {
            return null;
        } else {
            int max = times.size();
            int index = findNearestIndex(x + getStartOffset(), times, max, false);
            int xDistance;
            // The spread is half the gap to the previous sample, so times 100 and 140 give ±20.
            // The first sample uses half of 40 × pixelsPerUnit.
            if (index > 0) {
                xDistance = (times.get(index) - times.get(index - 1)) / 2;
            } else {
                xDistance = (int) (DEFAULT_ROW_HEIGHT * scale.getPixelsPerUnit() * 4) / 2;
            }
            return scale.zoomOutAt(x) + " " + '\u00B1' + " " + scale.formatWithUnit(xDistance);
        }
    }

    private void addValueRows(int x, AbstractTimeRuler scale, JPanel panel) {
        for (Iterator<SessionSeries> it = getFiles(); it.hasNext();) {
            SessionSeries series = it.next();
            addValueRow(series, x, scale, panel);
        }
    }

    protected Iterator<SessionSeries> getFiles() {
        return controller.getTelemetry().iterateSeries();
    }

    protected void addValueRow(SessionSeries series, int x, AbstractTimeRuler scale, JPanel panel) {
        panel.add(createSwatch(series).createLabel(), "split");
        panel.add(new JLabel(series.getLabel() + ": "));
        // Each tooltip row gets its own SelectionValueLabel, fixed at x with the tooltip's ruler,
        // and that label registers itself as a series listener.
        panel.add(new SelectionValueLabel(series, x, this, scale), "wrap");
    }

    protected ColorSwatchIcon createSwatch(SessionSeries data) {
        // The colour is passed as a supplier of the series colour rather than as a fixed value.
        return new ColorSwatchIcon(new LazyColor(data::getColor), ColorSwatchIcon.labelForeground);
    }

    @Override
    public ChartSettingsHolder getHolder() {
        return getController();
    }

    @Override
    public PopupChartPanel getChartPanel() {
        return getController();
    }
}
