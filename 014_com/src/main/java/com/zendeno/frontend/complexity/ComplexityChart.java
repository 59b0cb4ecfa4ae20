/*
 * Plots recorded per-method complexity samples as a point chart with a fitted curve, and exports
 * the result as an HTML image, CSV rows or properties. The method chosen in the method combo box
 * is matched against the recorded data, turned into a cached point model by buildModel, and put on
 * the chart by updateChart. displayModel then runs FitCalculator when there are at least three
 * points, in the background unless headless, and showFitResults draws the chosen fit as a second
 * model. Rubber-band dragging selects points, and the delete path removes the selected points and
 * triggers a refit. The modelCache, keyed by method data, keeps each edited model until new data
 * arrives or the cache entry is invalidated.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.html.HtmlImages;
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
import com.zendeno.agent.complexity.ComplexityDataPoint;
import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.cli.CliOption;
import com.zendeno.core.snapshot.ComplexityData;
import com.zendeno.core.data.snapshot.DataState;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.fit.action.ClearSelectionAction;
import com.zendeno.frontend.fit.action.RemoveSelectedAction;
import com.zendeno.frontend.fit.action.RestoreOriginalAction;
import com.zendeno.export.ExportFormat;
import com.zendeno.viewfilter.method.ComplexityMethod;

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

public class ComplexityChart extends ExportableView<SessionFrame> implements ProfilingDataListener,
                                                                               ListSelectionListener
{
  public static final String COMPLEXITY_KEY = "zendeno.advancedCpu.complexity";

  static {
    // Stored in the shared UIManager defaults when the class loads, so the value is already in
    // place when createChartViews builds the chart.
    UIManager.getDefaults().put("ChartRolloverListener.selectWhileDragging", false);
  }

  private ComplexityMethodComboBox methodSelector;
  private FitComboBox fitSelector;
  private Chart chart;

  private RemoveSelectedAction deleteAction;
  private ClearSelectionAction exportAction;
  private RestoreOriginalAction restoreAction;

  private ComplexityData recordedData;
  /**
   * Holds the built point models per method, so switching methods back and forth keeps earlier
   * point deletions and fit results. It is cleared whenever new recorded data is set, because its
   * keys belong to that data.
   */
  private Map<ComplexityMethodData, ComplexityChartData> modelCache = new HashMap<ComplexityMethodData, ComplexityChartData>();
  /**
   * Kept so that displayModel can cancel an unfinished fit before it starts another one.
   */
  private SwingWorker<Void, Void> fitWorker;
  /**
   * Only set between collectRows and the last hasMoreRows call of a CSV export.
   */
  private SortedChartModel sortedModel;
  /**
   * The model now on the chart; updateChart compares against it so it can skip redrawing the same
   * method.
   */
  private ComplexityChartData currentModel;

  /**
   * Alpha 128 lets overlapping points show through one another.
   */
  private static final ChartStyle pointStyle = new ChartStyle(new Color(0, 0, 255, 128), PointShape.DISC);
  private static final ChartStyle lineStyle = new ChartStyle(Color.GREEN, false, true);
  private static final String FIT_NAME = "fit";

  static {
    // The fit curve is drawn 2 wide; this style is shared by every fit model the class adds.
    lineStyle.setLineWidth(2);
  }

  /**
   * The value list offers best plus each FitType name, joined with pipes; configureExport falls
   * back to best when the option is absent.
   */
  private static final CliOption FIT_OPTION = new CliOption(FIT_NAME, "best|" + joinPipeSeparated(FitType.values()), "The fit that should be exported. The default value is \"best\". No curve fitting data is exported to CSV.");
  private static final String METHOD_KEY = "method";
  private static final CliOption METHOD_OPTION = new CliOption(METHOD_KEY, "<method name>", "The method name for which the complexity graph should be exported. If not given, the first method will be exported. Otherwise, the first method name that starts with the given text will be exported.");
  private static final String POINTS_NAME = "points";

  public ComplexityChart(SectionPanel<SessionFrame> section) {
    super(section);
    setViewType(ViewType.COMPLEXITY_ANALYSIS);
  }

  public ComplexityData getRecordedData() {
    return recordedData;
  }

  /**
   * Cached models are keyed by entries of the previous data, so the cache is emptied for every new
   * data set, including the empty one that clearData installs.
   */
  public void setRecordedData(ComplexityData recordedData) {
    this.recordedData = recordedData;
    modelCache.clear();
  }

  public RemoveSelectedAction getDeleteAction() {
    return deleteAction;
  }

  public ClearSelectionAction getExportAction() {
    return exportAction;
  }

  public RestoreOriginalAction getRestoreAction() {
    return restoreAction;
  }

  /**
   * updateChart, the menu and the toolbar all read these fields, so they stay null until this
   * runs.
   */
  @Override
  protected void initExportButton() {
    super.initExportButton();

    deleteAction = new RemoveSelectedAction(this);
    exportAction = new ClearSelectionAction(this);
    restoreAction = new RestoreOriginalAction(this);
  }

  @Override
  protected void addFormatOption(List<CliOption> options)
  {
    super.addFormatOption(options);
    options.add(FIT_OPTION);
    options.add(METHOD_OPTION);
    addSizeOptions(options, "graph", "", "");
  }

  /**
   * Succeeds only when the base options and the size properties apply and both the method and the
   * fit can be selected. The method lookup receives null when no method option is given, and the
   * fit name defaults to best.
   */
  @Override
  public boolean configureExport(Properties properties, ExportFormat format)
  {
    if(super.configureExport(properties, format) && applySizeProperties(properties, format, "")) {
      if(!methodSelector.selectByName(properties.getProperty(METHOD_KEY, null))) {
        return false;
      }

      String fitname = properties.getProperty(FIT_NAME, "best");
      if(!fitSelector.selectFitByName(fitname)) return false;
      return true;
    }
    return false;
  }

  @Override
  protected void createChartViews() {
    super.createChartViews();

    // The combo boxes are created before updateChart, which reads the method selector.
    methodSelector = new ComplexityMethodComboBox();
    fitSelector = new FitComboBox();

    chart = new Chart();
    chart.setBackground(Color.WHITE);
    chart.setAnimateOnShow(false);
    chart.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

    chart.setXAxis(new NumericAxis("Complexity"));
    chart.setYAxis(new NumericAxis("Time"));

    DefaultPointRenderer renderer = new DefaultPointRenderer();
    renderer.setOutlineWidth(4);
    chart.setPointRenderer(renderer);

    chart.setSelectionEnabled(true);
    chart.setSelectionShowsOutline(true);
    chart.setComponentPopupMenu(new ComplexitySettingsPanel(this));

    updateChart();
  }

  @Override
  protected void addChartListeners()
  {
    super.addChartListeners();

    // Choosing another method fetches or rebuilds the point model, while choosing another fit only
    // swaps the curve and leaves the points in place.
    methodSelector.addActionListener(e -> updateChart());
    fitSelector.addActionListener(e -> {
      removeFitModels();
      addFitModel(fitSelector.getSelectedFit());
    });

    // Only the left button starts a rubber band; right and middle presses leave the band alone.
    RubberBandZoomer zoomer = new RubberBandZoomer(chart) {
      @Override
      public void mousePressed(MouseEvent e) {
        if(e.getButton() == MouseEvent.BUTTON1) {
          super.mousePressed(e);
        }
      }
    };
    chart.addDrawable(zoomer);
    chart.addMouseListener(zoomer);
    chart.addMouseMotionListener(zoomer);

    // A finished band is converted from pixel to data coordinates at both corners, and the points
    // inside it replace the previous selection. setFrameFromDiagonal orders the corners, which
    // matters because screen y grows downward while data y grows upward. Example: corners mapping
    // to (10, 2.0) and (40, 0.5) select points with x from 10 to 40 and y from 0.5 to 2.0.
    zoomer.addZoomListener(e -> {
        if((Object)e instanceof RectangleSelectionEvent) {
          Rectangle selRect = (Rectangle)e.getLocation();
          Point min = selRect.getLocation();
          Point max = new Point(min.x + selRect.width, min.y + selRect.height);

          Point2D p = chart.calculateUserPoint(min);
          Point2D q = chart.calculateUserPoint(max);
          // If either corner cannot be converted, the selection is left unchanged.
          if(p != null && q != null) {
            Rectangle2D userSelRect = new Rectangle2D.Double();
            userSelRect.setFrameFromDiagonal(p, q);

            DefaultChartModel model = getPointsModel();
            ListSelectionModel selectionModel = getSelectionModel();
            selectionModel.clearSelection();

            // The index counts every entry, not only ChartPoint3D ones, so it always equals the
            // entry's position in the model that the selection model indexes.
            int index = 0;
            for (Chartable c : model) {
              if(c instanceof ChartPoint3D) {
                if(userSelRect.contains(c.getX().position(), c.getY().position())) {
                  selectionModel.addSelectionInterval(index, index);
                }
              }

              ++index;
            }
          }
        }
    });
  }

  @Override
  protected void addMenuItems(MenuBuilder menuBuilder)
  {
    super.addMenuItems(menuBuilder);

    menuBuilder.addAction(deleteAction, MenuBuilder.PRIORITY_NORMAL + 50);
    menuBuilder.addAction(exportAction, MenuBuilder.PRIORITY_NORMAL + 50);
    menuBuilder.addAction(restoreAction, MenuBuilder.PRIORITY_NORMAL + 50);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addAction(getViewExportAction(), MenuBuilder.PRIORITY_NORMAL);
  }

  @Override
  protected void addToolbarItems(ToolBarBuilder b) {
    super.addToolbarItems(b);
    b.addAction(deleteAction, ToolBarBuilder.PRIORITY_NORMAL + 50);
  }

  /**
   * The order of steps matters. The old models and the listener are removed first, then the new
   * points model is added, and only then is the listener attached, because getSelectionModel
   * returns the selection model of whichever points model is on the chart.
   */
  private void updateChart() {
    ComplexityMethodData method = findSelectedMethod();
    ComplexityChartData chartData = buildModel(method);
    // A cached model comes back as the same instance, so reselecting the same method leaves the
    // chart and its fit untouched.
    if(Objects.equals(currentModel, chartData)) return;

    clearChart();

    currentModel = chartData;
    chart.addModel(currentModel.getChartModel(), pointStyle);
    updateAxes();
    getSelectionModel().addListSelectionListener(this);
    // A freshly shown model has no selection, so the actions that depend on a selection start
    // disabled.
    deleteAction.setEnabled(false);
    exportAction.setEnabled(false);
    // Restore is offered when the cached model has fewer points than the method recorded, meaning
    // points were deleted earlier. For example, 20 recorded points with 17 shown enables it.
    restoreAction.setEnabled(method != null && getPointsModel().getPointCount() != method.getDataPoints().size());

    displayModel(chartData);
  }

  /**
   * Fits are computed once per model. With fewer than three points no fit is tried, and once
   * results exist they are shown straight from the model. Otherwise the fit list is cleared, any
   * unfinished worker is cancelled, and FitCalculator runs synchronously when headless or else on
   * a SwingWorker whose done step shows the results.
   */
  private void displayModel(ComplexityChartData chartData) {
    DefaultChartModel cm = chartData.getChartModel();
    boolean haveResults = !chartData.getResults().isEmpty();

    if(cm.getPointCount() < 3 || haveResults) {
      // Curve fitting cannot be done here or has been done already.
      showFitResults(chartData);
    }
    else {
      // Compute the curve fits and show the results

      fitSelector.clearFits();
      if(fitWorker != null && !fitWorker.isDone()) {
        fitWorker.cancel(true);
      }

      if(FrontendApplication.getInstance().isHeadless()) {
        computeCurveFit(chartData);
        showFitResults(chartData);
      }
      else {
        fitWorker = new SwingWorker<Void, Void>() {
          @Override
          protected Void doInBackground() throws Exception {
            return computeCurveFit(chartData);
          }

          @Override
          protected void done() {
            showFitResults(chartData);
          }
        };

        fitWorker.execute();
      }
    }
  }

  /**
   * Failures are printed and swallowed, so the chart still shows whatever results the fit left
   * behind. The return type is Void only so that the method can serve as doInBackground's result.
   */
  private Void computeCurveFit(ComplexityChartData chartData) {
    try {
      FitCalculator.fitAll(chartData);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * With no selected kind, the selector gets the single FitResult.EMPTY entry; either way the
   * selector ends up enabled.
   */
  private void showFitResults(ComplexityChartData chartData) {
    FitType selectedFit = chartData.getSelectedKind();
    if(selectedFit != null) {
      FitResult result = chartData.getResult(selectedFit);
      addFitModel(result);
      fitSelector.setFits(chartData.getResults().values(), result);
    }
    else {
      fitSelector.setAvailableFits(Collections.singleton(FitResult.EMPTY));
    }

    fitSelector.setEnabled(true);
  }

  /**
   * A null result, meaning the kind has no stored result, draws nothing.
   */
  private void addFitModel(FitResult result) {
    if(result != null) {
      chart.addModel(result.getModel(), lineStyle);
    }
  }

  /**
   * An empty chart is left alone. Otherwise the listener is detached first, from the selection
   * model of the points model that is still on the chart.
   */
  private void clearChart() {
    if(chart.getModels().size() > 0) {
      getSelectionModel().removeListSelectionListener(this);
      chart.removeModels();
    }
  }

  /**
   * Goes through buildModel, so it returns the cached model for the selected method, or a new
   * empty model when no method matches.
   */
  private ComplexityChartData getCurrentModel() {
    return buildModel(findSelectedMethod());
  }

  /**
   * Builds points only on a cache miss; a cache hit returns the stored, possibly edited model.
   * Each sample becomes a point: x is its timestamp value, y is its total in the chosen unit, and
   * z is its count scaled against the summed counts, rounded and floored at 2. Example: counts 5
   * and 295 (sum 300) give z values of 2 (0.83 raised to 2) and 49 (49.17 rounded). When there is
   * no method, an uncached empty model is returned.
   */
  private ComplexityChartData buildModel(ComplexityMethodData method) {
    if(method != null) {
      ComplexityChartData data = modelCache.get(method);
      if(data == null) {
        DefaultChartModel model = new DefaultChartModel(POINTS_NAME);

        Totals totals = computeTotals(method);
        TimeUnit2 timeUnit = getTimeUnit(totals.time);

        // The y-axis label and the x tick format are set here, so they change only on a cache miss
        // and use the totals of this method.
        chart.getYAxis().setLabel("Time in " + timeUnit.label);
        DefaultNumericTickCalculator tickCalculator = (DefaultNumericTickCalculator)chart.getXAxis().getTickCalculator();
        // totals.calls is the sum of the x values. Above one million the ticks switch to
        // engineering notation, so 2500000 shows as 2.5E6.
        if(totals.calls > 1000000L) {
          tickCalculator.setNumberFormat(new DecimalFormat("##0.#E0"));
        }
        else {
          tickCalculator.setNumberFormat(NumberFormat.getInstance());
        }

        for (ComplexityDataPoint point : method.getDataPoints()) {
          double complexity = Math.round(Math.max(2.0, 50.0 * point.getCount() / totals.complexity));
          // Example: a totals.time of 25000 picks ms, so a sample total of 4000 is plotted at 4.0.
          double time = 1.0 * point.getTotal() / timeUnit.divisor;
          model.addPoint(new ChartPoint3D(point.getTimestamp(), time, complexity));
        }

        data = new ComplexityChartData(model);
        modelCache.put(method, data);
      }
      return data;
    }
    else {
      return new ComplexityChartData(new DefaultChartModel(POINTS_NAME));
    }
  }

  /**
   * Both axes start at 0 and extend 10% beyond the largest value.
   */
  private void updateAxes() {
    DefaultChartModel model = getPointsModel();
    setAxisRange(chart.getXAxis(), model.getXRange());
    setAxisRange(chart.getYAxis(), model.getYRange());
  }

  /**
   * A null range leaves the axis as it is. Example: a maximum of 40 gives an axis from 0 to 44,
   * and a maximum of 0 gives an axis from 0 to 1, so the axis keeps a nonzero span.
   */
  private void setAxisRange(Axis axis, Range<Double> dataRange) {
    if (dataRange != null) {
      double max = 1.1 * dataRange.maximum();
      if(max == 0) max = 1;
      axis.setRange(new NumericRange(0.0, max));
    }
  }

  /**
   * Adds up the x values into calls, the totals into time and the counts into complexity, with no
   * scaling.
   */
  private Totals computeTotals(ComplexityMethodData method) {
    Totals totals = new Totals();
    for (ComplexityDataPoint point : method.getDataPoints()) {
      totals.calls += point.getTimestamp();
      totals.time += point.getTotal();
      totals.complexity += point.getCount();
    }
    return totals;
  }

  /**
   * The argument is the summed time. Above 10,000,000 the divisor is 1,000,000 (s), above 10,000
   * it is 1000 (ms), and otherwise it is 1 (µs). Both bounds are exclusive, so a sum of exactly
   * 10,000 stays in µs.
   */
  private TimeUnit2 getTimeUnit(long complexityRange) {
    if(complexityRange > 10000000L) {
      return new TimeUnit2(1000000L, "s");
    }
    else if(complexityRange > 10000L) {
      return new TimeUnit2(1000L, "ms");
    }
    else {
      return new TimeUnit2(1, "\u00B5s");
    }
  }

  /**
   * Matches a recorded entry by class name, method name and signature, and the first match wins.
   * Returns null when nothing is selected, no data is set, or no entry matches.
   */
  private ComplexityMethodData findSelectedMethod() {
    ComplexityMethod method = methodSelector.getSelectedMethod();
    if (method != null && recordedData != null) {
      for (ComplexityMethodData entry : recordedData.getEntries()) {
        if (entry.getClassName().equals(method.getClassName())
            && entry.getMethodName().equals(method.getMethodName())
            && entry.getSignature().equals(method.getSignature())) {
          return entry;
        }
      }
      return null;
    }
    else {
      return null;
    }
  }

  @Override
  public void onSessionChanged() {
    super.onSessionChanged();

    // The method list is reloaded from the session's complexity settings before the chart is
    // refreshed.
    this.methodSelector.setMethods(((SessionFrame)getFrame()).getSessionConf().getComplexitySettings().getMethods());

    updateChart();
    updateActionState(getViewExportAction());
  }

  @Override
  protected String getViewName() {
    return "contentView";
  }

  @Override
  protected void initCliOptions() {
    super.initCliOptions();

    JPanel panel = getBodyPanel();
    // Lays out two labeled combo boxes above the chart; the sgx and sgy size groups give both
    // labels one width and both combo boxes one height.
    panel.setLayout(new MigLayout("insets 0, wrap","[grow]"));
    panel.add(new JLabel("Complexity recording:"), "split, sgx header");
    panel.add(methodSelector, "growx, wrap, sgy dropdown");
    panel.add(new JLabel("Curve fits:"), "split, sgx header");
    panel.add(fitSelector, "growx, wrap, sgy dropdown");
    panel.add(chart, "push, grow");
  }

  @Override
  protected boolean isFormatSupported(ExportFormat format)
  {
    // CSV and properties are accepted in addition to the base formats.
    return super.isFormatSupported(format) || format == ExportFormat.CSV || format == ExportFormat.PROPERTIES;
  }

  @Override
  public boolean acceptsState(DataState.RecordedState state) {
    return !state.isComplexityData();
  }

  /**
   * X bounds are rounded to whole numbers, while y bounds keep their fractions. The fit name, R²
   * and the numbered parameters (parameter0, parameter1 and so on) are written only when the
   * selected fit has a type.
   */
  @Override
  protected void collectProperties(LinkedHashMap<String, String> props)
  {
    DefaultChartModel model = getPointsModel();

    Range xRange = model.getXRange();
    Range yRange = model.getYRange();

    FitResult fitResult = fitSelector.getSelectedFit();

    ComplexityMethod method = methodSelector.getSelectedMethod();
    if(method != null) {
      props.put(METHOD_KEY, method.toString());
    }

    props.put(POINTS_NAME, String.valueOf(model.getPointCount()));
    props.put("xmin", String.valueOf(Math.round(xRange.minimum())));
    props.put("xmax", String.valueOf(Math.round(xRange.maximum())));
    props.put("ymin", String.valueOf(yRange.minimum()));
    props.put("ymax", String.valueOf(yRange.maximum()));
    if(fitResult.getType() != null) {
      props.put(FIT_NAME, String.valueOf(fitResult.getType().toString()));
      props.put("r2", String.valueOf(fitResult.getRSquared()));

      double[] params = fitResult.getParameters();
      for(int i = 0; i < params.length; ++i) {
        props.put("parameter" + i, String.valueOf(params[i]));
      }
    }
  }

  @Override
  protected void collectHeaders(List<ActionDescriptor> headers) {
    super.collectHeaders(headers);

    FitResult fitResult = fitSelector.getSelectedFit();
    ComplexityMethod method = methodSelector.getSelectedMethod();
    if(method != null) {
      headers.add(new ActionDescriptor("Method", method.toString()));
    }
    headers.add(new ActionDescriptor("Curve fit", fitResult.getType().name().toLowerCase()));
    headers.add(new ActionDescriptor("R<sup>2</sup>", FitComboBox.FORMAT.format(fitResult.getRSquared())));
  }

  @Override
  protected boolean writeBody(PrintWriter writer, File outputDir)
  {
    BufferedImage image = ChartUtils.createImage(chart);
    String imageName = HtmlImages.createFileName("chart", outputDir);
    HtmlImages.writeImage(image, imageName, outputDir);
    HtmlImages.writeImageTag(writer, imageName, image.getWidth(), image.getHeight(), false);
    return true;
  }

  @Override
  protected void collectRows(List<String> header) {
    header.add(chart.getXAxis().getLabel().getLabel());
    header.add(chart.getYAxis().getLabel().getLabel());
    header.add("Count");

    sortedModel = new SortedChartModel(getPointsModel(), Orientation.vertical);
  }

  @Override
  protected boolean hasMoreRows(int row, List<String> values) {
    if (row >= sortedModel.getPointCount()) {
      sortedModel = null;
      return false;
    }

    Chartable3D point = (Chartable3D)sortedModel.getPoint(row);
    values.add(String.valueOf(Math.round(point.getX().position())));
    values.add(String.valueOf(point.getY().position()));
    values.add(String.valueOf(Math.round(point.getZ().position())));

    return true;
  }

  /**
   * Removes the selected points from the shown model itself, so the cached model keeps the
   * deletion until it is restored or the cache is reset. Matching points are gathered first and
   * removed afterwards, because removing inside the loop would shift indices relative to the
   * selection model.
   */
  public void showExportDialog() {
    DefaultChartModel model = getPointsModel();
    ListSelectionModel selectionModel = getSelectionModel();

    int index = 0;
    List<Chartable> toDelete = new ArrayList<Chartable>();
    for (Chartable c : model) {
      if(c instanceof ChartPoint3D) {
        if(selectionModel.isSelectedIndex(index)) {
          toDelete.add(c);
        }
      }
      ++index;
    }

    for (Chartable chartable : toDelete) {
      model.removePoint(chartable, false);
    }
    // Restore becomes available only if something was actually removed.
    if(!toDelete.isEmpty()) restoreAction.setEnabled(true);
    selectionModel.clearSelection();
    // A single update runs after all the removals.
    model.update();

    // The axes shrink to the remaining points before the fit is recomputed on them.
    updateAxes();
    refitCurve();
  }

  /**
   * Old curves are removed and the cached model is reset, after which displayModel decides again
   * whether to compute a fit.
   */
  private void refitCurve() {
    removeFitModels();

    ComplexityChartData chartData = getCurrentModel();
    chartData.reset();

    displayModel(chartData);
  }

  private void removeFitModels() {
    // Removes each model named FIT_NAME, which leaves the points model in place.
    for(ChartModel model : (List<ChartModel>) chart.getModels()) {
      if(Objects.equals(model.getName(), FIT_NAME)) chart.removeModel(model);
    }
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // The delete and clear-selection actions follow whether any point is selected.
    boolean hasSelection = !getSelectionModel().isSelectionEmpty();
    deleteAction.setEnabled(hasSelection);
    exportAction.setEnabled(hasSelection);
  }

  private ListSelectionModel getSelectionModel() {
    // Resolved from the chart on every call, so it belongs to whichever points model is currently
    // added.
    return chart.getSelectionsForModel(getPointsModel());
  }

  private DefaultChartModel getPointsModel() {
    // Every model that buildModel creates is named POINTS_NAME, so this finds the shown points
    // model.
    return (DefaultChartModel) chart.getModel(POINTS_NAME);
  }

  public void clearSelection() {
    getSelectionModel().clearSelection();
    getPointsModel().update();
  }

  public void invalidateCache() {
    // Drops only the selected method's cached model, so a new model instance is built from all
    // recorded points.
    modelCache.remove(findSelectedMethod());
    updateChart();
  }

  public void clearData() {
    // Installs an empty data set, which also empties the cache; the chart itself changes on the
    // next updateChart.
    setRecordedData(new ComplexityData());
  }

  /**
   * Pairs the divisor applied to raw times with the unit label shown on the y axis.
   */
  private class TimeUnit2 {
    public long divisor;
    public String label;

    public TimeUnit2(long divisor, String label) {
      this.divisor = divisor;
      this.label = label;
    }
  }

  /**
   * Sums over one method's samples; calls holds the summed timestamp values.
   */
  private class Totals {
    public long calls, time, complexity;
  }
}
