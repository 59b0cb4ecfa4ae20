/*
 * Shows, for one recorded method, a scatter chart of call complexity against time with fitted
 * curves, and exports it as HTML, CSV or properties. The selected method's call points are turned
 * once into a ChartData, which holds the points model and its fit results, and cached by
 * MethodProfile. refreshChart swaps that model into the chart, and updateModel fits curves in a
 * SwingWorker, or inline when headless, before showFitResult fills the fit box. A rubber band drag
 * selects points through the chart's selection model, whose changes enable the exclude and include
 * actions, and removing points triggers a refit. The chart holds one model named points plus curve
 * models named fit, which removeFitCurves tells apart by name.
 */
package com.zendeno.frontend.curvefit;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.export.HtmlExport;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.UiConstants;
import com.intellij.ui.DarculaColors;
import com.jidesoft.chart.Chart;
import com.jidesoft.chart.Orientation;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.event.RectangleSelectionEvent;
import com.jidesoft.chart.event.RubberBandZoomer;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint3D;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Chartable3D;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.SortedChartModel;
import com.jidesoft.chart.render.DefaultPointRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.ChartUtils;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.agent.complexity.CallPoint;
import com.zendeno.agent.complexity.MethodProfile;
import com.zendeno.backend.config.ComplexityConfig;
import com.zendeno.backend.export.ConsoleInput;
import com.zendeno.cli.CliOption;
import com.zendeno.core.config.model.DataRequest;
import com.zendeno.core.config.model.ProfileData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.curvefit.action.ClearSelectionAction;
import com.zendeno.frontend.curvefit.action.RemovePointsAction;
import com.zendeno.frontend.curvefit.action.RestoreOriginalDataAction;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;
import com.zendeno.frontend.views.AnalysisPage;
import com.zendeno.frontend.views.ViewType;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class ComplexityView extends ExportView<MainWindow> implements AnalysisPage, ListSelectionListener {
    public static final String COMPLEXITY_PROPERTY = "zendeno.advancedCpu.complexity";
    /**
     * Points are blue discs, half transparent outside the dark theme, and curves are green with a
     * line width of 2.
     */
    private static final ChartStyle POINT_STYLE;
    private static final ChartStyle CURVE_STYLE;
    private static final String FIT_NAME = "fit";
    /**
     * Console options: FIT_OPTION takes best or a fit key, and METHOD_OPTION takes the recorded
     * method. Their names also serve as the property keys read in acceptProperties.
     */
    private static final CliOption FIT_OPTION;
    private static final String METHOD_NAME = "method";
    private static final CliOption METHOD_OPTION;
    private static final String POINTS_NAME = "points";
    private MethodSelector methodBox;
    private FitComboBox fitBox;
    private Chart chart;
    private RemovePointsAction excludeAction;
    private ClearSelectionAction includeAction;
    private RestoreOriginalDataAction resetAction;
    private ProfileData callData;
    /**
     * Cache of chart data for each method profile of the current callData; setCallData clears it
     * because its keys belong to the previous data.
     */
    private Map<MethodProfile, ChartData> models = new HashMap();
    /**
     * Fit running in the background, if any; updateModel cancels it before starting another one.
     */
    private SwingWorker<Void, Void> fitWorker;
    /**
     * Set only during a CSV export, from collectRows until hasNextRow runs past the last row.
     */
    private SortedChartModel sortedModel;
    /**
     * Chart data currently shown; refreshChart compares against it so the chart is rebuilt only
     * when the selection yields different data.
     */
    private ChartData currentModel;

    static {
        // Global UI default read by the chart's rollover handling; it is set once here, before any
        // chart is created.
        UIManager.getDefaults().put("ChartRolloverListener.selectWhileDragging", false);
        POINT_STYLE = new ChartStyle(GuiUtils.isDarkLookAndFeel() ? DarculaColors.BLUE : new Color(0, 0, 255, 128), PointShape.DISC);
        CURVE_STYLE = new ChartStyle(GuiUtils.adjustForDarcula(Color.GREEN), false, true);
        CURVE_STYLE.setLineWidth(2);
        // The option's value hint lists best followed by every fit key, joined with pipes.
        FIT_OPTION = new CliOption(FIT_NAME, "best|" + joinWithPipes(FitType.values()), FrontendMessages.getMessage("complexity.fit.help.console"));
        METHOD_OPTION = new CliOption(METHOD_NAME, "<method name>", FrontendMessages.getMessage("complexity.method.name.help.console"));
    }

    public ComplexityView(final SectionViewFilterPanel<MainWindow> filterPanel) {
        super(filterPanel);
        this.setViewType(ViewType.COMPLEXITY_ANALYSIS);
    }

    public ProfileData getCallData() {
        return this.callData;
    }

    /**
     * Replacing the data clears the cache because its entries are keyed by profiles of the old
     * data.
     */
    public void setCallData(final ProfileData callData) {
        this.callData = callData;
        this.models.clear();
    }

    public RemovePointsAction getExcludeAction() {
        return this.excludeAction;
    }

    public ClearSelectionAction getIncludeAction() {
        return this.includeAction;
    }

    public RestoreOriginalDataAction getResetAction() {
        return this.resetAction;
    }

    @Override
    protected void initView() {
        super.initView();
        this.excludeAction = new RemovePointsAction(this);
        this.includeAction = new ClearSelectionAction(this);
        this.resetAction = new RestoreOriginalDataAction(this);
    }

    @Override
    protected void addFormatOption(final List<CliOption> options) {
        // Adds the fit and method options and the graph size options to the base export options.
        super.addFormatOption(options);
        options.add(FIT_OPTION);
        options.add(METHOD_OPTION);
        this.addSizeOptions(options, "graph", "", "");
    }

    @Override
    public boolean acceptProperties(final Properties properties, final ConsoleInput format) {
        boolean accepted;
        if (super.acceptProperties(properties, format) && this.applySizeProperties(properties, format, "")) {
            // The method is chosen before the fit because the fit box only lists fits of the shown
            // method; a missing method property is passed on as null.
            if (!this.methodBox.selectMethod(properties.getProperty(METHOD_NAME, (String)null))) {
                return false;
            }

            final String fitName = properties.getProperty(FIT_NAME, "best");
            if (!this.fitBox.selectFit(fitName)) {
                return false;
            }

            accepted = true;
        } else {
            accepted = false;
        }

        return accepted;
    }

    @Override
    protected void createComponents() {
        // The chart takes its colors from the current look and feel, so it matches both light and
        // dark themes.
        super.createComponents();
        this.methodBox = new MethodSelector();
        this.fitBox = new FitComboBox();
        this.chart = new Chart();
        this.chart.setBackground(SwingLafUtils.getPanelBackground());
        this.chart.setChartBackground(SwingLafUtils.getPanelBackground());
        final Color labelColor = this.getLabelColor();
        this.chart.setAxisColor(labelColor);
        this.chart.setLabelColor(labelColor);
        this.chart.setTickColor(labelColor);
        this.chart.setGridColor(UiConstants.panelBackground);
        this.chart.setAnimateOnShow(false);
        this.chart.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        this.chart.setXAxis(new NumericAxis(FrontendMessages.getMessage("complexity.title")));
        this.chart.setYAxis(new NumericAxis(FrontendMessages.getMessage("time.title")));
        final DefaultPointRenderer renderer = new DefaultPointRenderer();
        // Selection is drawn as an outline, so a wide outline keeps selected points visible.
        renderer.setOutlineWidth(4.0F);
        this.chart.setPointRenderer(renderer);
        this.chart.setSelectionEnabled(true);
        this.chart.setSelectionShowsOutline(true);
        this.chart.setComponentPopupMenu(new ComplexityPopupMenu(this));
        // Builds the first chart; with no method selected, this shows an empty points model.
        this.refreshChart();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Choosing another method swaps the chart data, while choosing another fit replaces only
        // the drawn curve.
        this.methodBox.addActionListener((event) -> {
            this.refreshChart();
        });
        this.fitBox.addActionListener((event) -> {
            this.removeFitCurves();
            this.showCurve(this.fitBox.getSelectedFit());
        });
        // rubber band selection only with the left mouse button
        final RubberBandZoomer zoomer = new RubberBandZoomer(this.chart) {
            @Override
            public void mousePressed(final MouseEvent event) {
                // Only button 1, the left button, starts a rubber band; presses of other buttons
                // never reach the zoomer.
                if (event.getButton() == 1) {
                    super.mousePressed(event);
                }

            }
        };
        this.chart.addDrawable(zoomer);
        this.chart.addMouseListener(zoomer);
        this.chart.addMouseMotionListener(zoomer);
        // A finished rubber band becomes a selection rather than a zoom. The pixel rectangle is
        // mapped to data coordinates, and every 3D point inside it is selected by its index in the
        // points model.
        zoomer.addZoomListener((event) -> {
            if (event instanceof RectangleSelectionEvent) {
                final Rectangle bounds = (Rectangle)event.getLocation();
                final Point topLeft = bounds.getLocation();
                final Point bottomRight = new Point(topLeft.x + bounds.width, topLeft.y + bounds.height);
                final Point2D userTopLeft = this.chart.calculateUserPoint(topLeft);
                final Point2D userBottomRight = this.chart.calculateUserPoint(bottomRight);
                if (userTopLeft != null && userBottomRight != null) {
                    // setFrameFromDiagonal orders the corners, so the rectangle stays valid even
                    // though the pixel top maps to the larger y value.
                    final Rectangle2D selection = new Rectangle2D.Double();
                    selection.setFrameFromDiagonal(userTopLeft, userBottomRight);
                    final DefaultChartModel pointsModel = this.getPointsModel();
                    final ListSelectionModel selectionModel = this.getSelectionModel();
                    // Each drag replaces the previous selection instead of adding to it.
                    selectionModel.clearSelection();
                    int index = 0;

                    // The index counts every entry of the model, so it stays aligned with the
                    // selection model; entries that are not 3D points are skipped but still
                    // counted.
                    for(final Iterator iterator = pointsModel.iterator(); iterator.hasNext(); ++index) {
                        final Chartable point = (Chartable)iterator.next();
                        if (point instanceof ChartPoint3D && selection.contains(point.getX().position(), point.getY().position())) {
                            selectionModel.addSelectionInterval(index, index);
                        }
                    }
                }
            }

        });
    }

    @Override
    protected void setupToolBar(final ToolBarBuilder builder) {
        super.setupToolBar(builder);
        builder.addAction(this.excludeAction, ToolBarBuilder.PRIORITY_NORMAL + 10);
        builder.addAction(this.includeAction, ToolBarBuilder.PRIORITY_NORMAL + 10);
        builder.addAction(this.resetAction, ToolBarBuilder.PRIORITY_NORMAL + 10);
        builder.addSeparator(ToolBarBuilder.PRIORITY_LOW);
        builder.addAction(this.getExportAction(), ToolBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected void setupPopupMenu(final MenuBuilder builder) {
        super.setupPopupMenu(builder);
        builder.addAction(this.excludeAction, MenuBuilder.PRIORITY_HIGH + 50);
    }

    /**
     * Shows the selected method's chart data when it differs from the data already shown. The old
     * models are removed, the points model is added, the axes are rescaled, the selection listener
     * moves to the new selection model, and the fits are computed or shown.
     */
    private void refreshChart() {
        final MethodProfile method = this.getSelectedMethod();
        final ChartData chartData = this.getChartData(method);
        if (!Objects.equals(this.currentModel, chartData)) {
            this.clearChart();
            this.currentModel = chartData;
            this.chart.addModel(chartData.getModel(), POINT_STYLE);
            this.updateAxes();
            // The selection model belongs to the points model just added, so the listener can only
            // be attached after addModel; clearChart detaches it again.
            this.getSelectionModel().addListSelectionListener(this);
            this.excludeAction.setEnabled(false);
            this.includeAction.setEnabled(false);
            // Reset is enabled only when points were removed, that is, when fewer points are
            // plotted than the method has call points: 40 call points with 37 plotted enables it.
            this.resetAction.setEnabled(method != null && this.getPointsModel().getPointCount() != method.getCallPoints().size());
            this.updateModel(chartData);
        }
    }

    /**
     * Fits curves only when there are at least 3 points and no cached results. Otherwise it shows
     * the cached results, or the empty result when there are fewer than 3 points, so switching
     * back to a method that was already fitted does not refit it.
     */
    private void updateModel(final ChartData chartData) {
        final DefaultChartModel pointsModel = chartData.getModel();
        final boolean hasResults = !chartData.getResults().isEmpty();
        if (pointsModel.getPointCount() >= 3 && !hasResults) {
            this.fitBox.clearFits();
            // An earlier fit that is still running is cancelled before the new one starts.
            if (this.fitWorker != null && !this.fitWorker.isDone()) {
                this.fitWorker.cancel(true);
            }

            // In headless mode, fitting runs on the calling thread, so the fit box is filled by
            // the time this call returns.
            if (FrontendApplication.getInstance().isHeadless()) {
                this.fitCurves(chartData);
                this.showFitResult(chartData);
            } else {
                this.fitWorker = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        return ComplexityView.this.fitCurves(chartData);
                    }

                    @Override
                    protected void done() {
                        // done runs on the event dispatch thread, so the chart and the fit box are
                        // updated there.
                        ComplexityView.this.showFitResult(chartData);
                    }
                };
                this.fitWorker.execute();
            }
        } else {
            this.showFitResult(chartData);
        }

    }

    /**
     * Returns null so it can serve directly as the worker's doInBackground result. A failing fit
     * is only printed, and showFitResult then shows whatever results were stored.
     */
    private Void fitCurves(final ChartData chartData) {
        try {
            CurveFitting.fitAll(chartData);
        } catch (final Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    private void showFitResult(final ChartData chartData) {
        final FitType bestType = chartData.getBestType();
        // Without a best type, for example when fewer than 3 points prevented fitting, the box
        // shows the single empty result.
        if (bestType != null) {
            final FitResult bestResult = chartData.getResult(bestType);
            this.showCurve(bestResult);
            // The best curve is drawn and preselected in the box, which lists all results.
            this.fitBox.setResults(chartData.getResults().values(), bestResult);
        } else {
            this.fitBox.setFits(Collections.singleton(FitResult.EMPTY));
        }

        // Re-enables the box that clearFits disabled when fitting started.
        this.fitBox.setEnabled(true);
    }

    private void showCurve(final FitResult fitResult) {
        if (fitResult != null) {
            this.chart.addModel(fitResult.getModel(), CURVE_STYLE);
        }

    }

    private void clearChart() {
        // The listener is detached only when models exist, because the selection model is looked
        // up through the points model.
        if (this.chart.getModels().size() > 0) {
            this.getSelectionModel().removeListSelectionListener(this);
            this.chart.removeModels();
        }

    }

    private ChartData getSelectedModel() {
        return this.getChartData(this.getSelectedMethod());
    }

    /**
     * Returns the cached data for the method or builds it. The totals pick the time unit and the x
     * tick format, and then each call point becomes a 3D point of complexity, scaled time and
     * marker size. Without a method, a fresh empty model is returned and not cached.
     */
    private ChartData getChartData(final MethodProfile method) {
        if (method != null) {
            ChartData chartData = this.models.get(method);
            if (chartData == null) {
                final DefaultChartModel pointsModel = new DefaultChartModel("points");
                final Totals totals = this.computeTotals(method);
                final TimeScale timeScale = this.chooseTimeUnit(totals.time);
                // The axis label and tick format are set only when the data is first built, not
                // when a cached entry is shown again.
                this.chart.getYAxis().setLabel(FrontendMessages.getMessage("time.in.0.title", new Object[]{timeScale.label}));
                final DefaultNumericTickCalculator tickCalculator = (DefaultNumericTickCalculator)this.chart.getXAxis().getTickCalculator();
                // Scientific tick labels are used once the summed complexity of all call points
                // exceeds one million.
                if (totals.calls > 1000000L) {
                    tickCalculator.setNumberFormat(new DecimalFormat("##0.#E0"));
                } else {
                    tickCalculator.setNumberFormat(NumberFormat.getInstance());
                }

                final Iterator iterator = method.getCallPoints().iterator();

                while(iterator.hasNext()) {
                    final CallPoint callPoint = (CallPoint)iterator.next();
                    // point size grows with the share of the total count
                    final double size = (double)Math.round(Math.max(2.0D, 50.0D * (double)callPoint.getCount() / (double)totals.weight));
                    // Time is divided by the divisor of the chosen unit: 4000 in the ms unit plots
                    // as 4.0.
                    final double time = 1.0D * (double)callPoint.getTime() / (double)timeScale.divisor;
                    pointsModel.addPoint(new ChartPoint3D(callPoint.getComplexity(), time, size));
                }

                chartData = new ChartData(pointsModel);
                this.models.put(method, chartData);
            }

            return chartData;
        } else {
            return new ChartData(new DefaultChartModel("points"));
        }
    }

    private void updateAxes() {
        final DefaultChartModel pointsModel = this.getPointsModel();
        this.setAxisRange(this.chart.getXAxis(), pointsModel.getXRange());
        this.setAxisRange(this.chart.getYAxis(), pointsModel.getYRange());
    }

    /**
     * Axes always start at 0 and extend 10% beyond the largest value, so a maximum of 200 gives 0
     * to 220. A maximum of 0 gives 0 to 1, so the range is never empty. A null range leaves the
     * axis range unchanged.
     */
    private void setAxisRange(final Axis axis, final Range<Double> range) {
        axis.setAxisColor(this.getLabelColor());
        if (range != null) {
            double maximum = range.maximum() * 1.1D;
            if (maximum == 0.0D) {
                maximum = 1.0D;
            }

            axis.setRange(new NumericRange(0.0D, maximum));
        }

    }

    private Color getLabelColor() {
        return UIManager.getColor("Label.foreground");
    }

    /**
     * Sums complexity, time and count over all call points; the complexity sum is stored in calls
     * and the count sum in weight.
     */
    private Totals computeTotals(final MethodProfile method) {
        final Totals totals = new Totals();

        for (final CallPoint callPoint : method.getCallPoints()) {
            totals.calls += (long)callPoint.getComplexity();
            totals.time += callPoint.getTime();
            totals.weight += (long)callPoint.getCount();
        }

        return totals;
    }

    /**
     * Picks the display unit by total time, with divisors 1, 1000 and 1000000 labelled µs, ms and
     * s. A total of 25000 exceeds 10000 and selects ms, while a total of 5000 stays in µs.
     */
    private TimeScale chooseTimeUnit(final long totalTime) {
        if (totalTime > 10000000L) {
            return new TimeScale(1000000L, "s");
        } else if (totalTime > 10000L) {
            return new TimeScale(1000L, "ms");
        } else {
            return new TimeScale(1L, "\u00b5s");
        }
    }

    /**
     * Finds the profile of the configured method in callData by class name, method name and
     * signature, returning the first match. It returns null when nothing is selected, no data is
     * set or no profile matches.
     */
    private MethodProfile getSelectedMethod() {
        final ComplexityConfig config = this.methodBox.getSelectedConfig();
        if (config != null && this.callData != null) {
            final Iterator iterator = this.callData.getMethods().iterator();

            MethodProfile method;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                method = (MethodProfile)iterator.next();
            } while(!method.getClassName().equals(config.getClassName()) || !method.getMethodName().equals(config.getMethodName()) || !method.getSignature().equals(config.getSignature()));

            return method;
        } else {
            return null;
        }
    }

    @Override
    public void refreshOnShow() {
        super.refreshOnShow();
        // The method list is reloaded from the session's complexity settings on every show, before
        // the chart is refreshed.
        this.methodBox.setConfigs(((MainWindow)this.getMainWindow()).getSessionConf().getProfilingSettings().getComplexityConfigs());
        this.refreshChart();
        this.updateAction(this.getExportAction());
    }

    @Override
    protected String getContentViewName() {
        return "contentView";
    }

    @Override
    protected void initialize() {
        super.initialize();
        final JPanel panel = this.getContentPanel();
        // The two label columns share one width (sgx header) and the drop-downs share one height
        // (sgy dropdown); the chart takes the remaining space.
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(new JLabel(FrontendMessages.getMessage("complexity.recording.label")), "split, sgx header");
        panel.add(this.methodBox, "growx, wrap, sgy dropdown");
        panel.add(new JLabel(FrontendMessages.getMessage("curve.fits.label")), "split, sgx header");
        panel.add(this.fitBox, "growx, wrap, sgy dropdown");
        panel.add(this.chart, "push, grow");
    }

    @Override
    protected boolean isFormatSupported(final ConsoleInput format) {
        // Adds CSV and properties output to the formats the base export supports.
        return super.isFormatSupported(format) || format == ConsoleInput.CSV || format == ConsoleInput.PROPERTIES;
    }

    @Override
    public String getDefaultName() {
        return "complexity";
    }

    /**
     * Writes the method, the point count, the x range rounded to whole numbers and the y range as
     * doubles. When a computed fit is selected, it also writes the fit's type, R squared and
     * coefficients as parameter0, parameter1 and so on.
     */
    @Override
    protected void fillProperties(final LinkedHashMap<String, String> properties) {
        final DefaultChartModel pointsModel = this.getPointsModel();
        final Range xRange = pointsModel.getXRange();
        final Range yRange = pointsModel.getYRange();
        final FitResult fit = this.fitBox.getSelectedFit();
        final ComplexityConfig config = this.methodBox.getSelectedConfig();
        if (config != null) {
            properties.put("method", config.toString());
        }

        properties.put("points", String.valueOf(pointsModel.getPointCount()));
        properties.put("xmin", String.valueOf(Math.round((Double)xRange.minimum())));
        properties.put("xmax", String.valueOf(Math.round((Double)xRange.maximum())));
        properties.put("ymin", String.valueOf(((Number)yRange.minimum()).doubleValue()));
        properties.put("ymax", String.valueOf(((Number)yRange.maximum()).doubleValue()));
        // The empty result has no type, so the fit keys are written only for computed fits.
        if (fit.getType() != null) {
            properties.put("fit", String.valueOf(fit.getType().toString()));
            properties.put("r2", String.valueOf(fit.getRSquared()));
            final double[] coefficients = fit.getCoefficients();

            for(int i = 0; i < coefficients.length; ++i) {
                properties.put("parameter" + i, String.valueOf(coefficients[i]));
            }
        }

    }

    @Override
    protected void addSummaryRows(final List<ParameterEntry> rows) {
        super.addSummaryRows(rows);
        final FitResult fit = this.fitBox.getSelectedFit();
        final ComplexityConfig config = this.methodBox.getSelectedConfig();
        if (config != null) {
            rows.add(new ParameterEntry(FrontendMessages.getMessage("method.parameter.label"), METHOD_NAME, config.toString()));
        }

        if (fit.getType() != null) {
            rows.add(new ParameterEntry(FrontendMessages.getMessage("curve.fit.parameter.label"), "curveFit", fit.getType().name().toLowerCase()));
            rows.add(new ParameterEntry("R<sup>2</sup>", "r2", FitComboBox.FORMAT.format(fit.getRSquared())));
        }
    }

    @Override
    protected boolean writeContent(final PrintWriter writer, final File file) {
        // Renders the chart to an image file named by HtmlExport for the target file, then writes
        // an image tag with the image's size into the HTML.
        final BufferedImage image = ChartUtils.createImage(this.chart);
        final String imageName = HtmlExport.getImageFileName("chart", file);
        HtmlExport.writeImage(image, imageName, file);
        HtmlExport.writeImageTag(writer, imageName, image.getWidth(), image.getHeight(), false);
        return true;
    }

    /**
     * Starts the CSV export: the header holds the two axis labels and Count, and a sorted model
     * over the points feeds hasNextRow.
     */
    @Override
    protected void collectRows(final List<String> header) {
        header.add(this.chart.getXAxis().getLabel().getLabel());
        header.add(this.chart.getYAxis().getLabel().getLabel());
        header.add("Count");
        this.sortedModel = new SortedChartModel(this.getPointsModel(), Orientation.vertical);
    }

    @Override
    protected boolean hasNextRow(final int row, final List<String> values) {
        // Called with increasing row numbers; the sorted model is dropped after the last row. Each
        // row holds the rounded complexity, the time in the chart's unit and the rounded z value,
        // which is the marker size built in getChartData.
        if (row >= this.sortedModel.getPointCount()) {
            this.sortedModel = null;
            return false;
        } else {
            final Chartable3D point = (Chartable3D)this.sortedModel.getPoint(row);
            values.add(String.valueOf(Math.round(point.getX().position())));
            values.add(String.valueOf(point.getY().position()));
            values.add(String.valueOf(Math.round(point.getZ().position())));
            return true;
        }
    }

    /**
     * Removes the selected points from the points model, then clears the selection, rescales the
     * axes and refits. The points are collected first so that removing them cannot shift the
     * indices still being checked, and reset becomes available once any point was removed.
     */
    public void showExportDialog() {
        final DefaultChartModel pointsModel = this.getPointsModel();
        final ListSelectionModel selectionModel = this.getSelectionModel();
        int index = 0;
        final List selectedPoints = new ArrayList();
        Iterator iterator = pointsModel.iterator();

        Chartable point;
        while(iterator.hasNext()) {
            point = (Chartable)iterator.next();
            if (point instanceof ChartPoint3D && selectionModel.isSelectedIndex(index)) {
                selectedPoints.add(point);
            }

            ++index;
        }

        iterator = selectedPoints.iterator();

        while(iterator.hasNext()) {
            point = (Chartable)iterator.next();
            pointsModel.removePoint(point, false);
        }

        if (!selectedPoints.isEmpty()) {
            this.resetAction.setEnabled(true);
        }

        selectionModel.clearSelection();
        pointsModel.update();
        this.updateAxes();
        this.refitModel();
    }

    /**
     * Drops the drawn curves and the selected method's cached results, so updateModel fits again
     * on the remaining points.
     */
    private void refitModel() {
        this.removeFitCurves();
        final ChartData chartData = this.getSelectedModel();
        chartData.clearResults();
        this.updateModel(chartData);
    }

    /**
     * Fit curves are recognized by the model name fit, so the points model, named points, stays.
     */
    private void removeFitCurves() {
        final List chartModels = this.chart.getModels();
        Iterator iterator = chartModels.iterator();

        while(iterator.hasNext()) {
            final ChartModel model = (ChartModel)iterator.next();
            if (Objects.equals(model.getName(), FIT_NAME)) {
                this.chart.removeModel(model);
            }
        }

    }

    @Override
    public void valueChanged(final ListSelectionEvent event) {
        // Exclude and include both need a selection; reset is enabled separately, by refreshChart
        // and by the removal of points.
        final boolean hasSelection = !this.getSelectionModel().isSelectionEmpty();
        this.excludeAction.setEnabled(hasSelection);
        this.includeAction.setEnabled(hasSelection);
    }

    @Override
    public boolean accepts(final DataRequest.FilterRule rule) {
        // Accepts only filter rules that are not excluded.
        return !rule.isExcluded();
    }

    /**
     * The chart keeps one selection model per chart model; this view only uses the one of the
     * points model.
     */
    private ListSelectionModel getSelectionModel() {
        return this.chart.getSelectionsForModel(this.getPointsModel());
    }

    private DefaultChartModel getPointsModel() {
        return (DefaultChartModel)this.chart.getModel("points");
    }

    public void resetSelection() {
        this.getSelectionModel().clearSelection();
        this.getPointsModel().update();
    }

    /**
     * Removes the selected method's cached data, so the next build uses all of its call points
     * again.
     */
    public void invalidateModel() {
        this.models.remove(this.getSelectedMethod());
        this.refreshChart();
    }

    public void resetCallData() {
        // Empty profile data finds no methods, and setCallData clears the cache.
        this.setCallData(new ProfileData());
    }

    /**
     * Sums over one method's call points, filled by computeTotals.
     */
    private static class Totals {
        public long calls;
        public long time;
        public long weight;
    }

    /**
     * Divisor and label of the time unit picked by chooseTimeUnit.
     */
    private static class TimeScale {
        public long divisor;
        public String label;

        public TimeScale(final long divisor, final String label) {
            this.divisor = divisor;
            this.label = label;
        }
    }
}
