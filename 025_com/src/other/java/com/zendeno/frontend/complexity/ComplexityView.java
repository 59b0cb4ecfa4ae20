/*
 * Shows one profiled method's measured points as a scatter chart of time against a complexity
 * value, with a fitted curve drawn over them. The method chosen in the method box becomes a
 * FitSeries, built once per method and kept in seriesCache until the profile changes or the series
 * is reset. refreshChart puts that series' points model on the chart, rescales the axes and hands
 * the series to updateFit, which computes curve fits in the background (or inline when headless),
 * then fills the fit box and draws the best fit. Rectangle drags select points, the point actions
 * act on that selection, and removing points triggers a refit. The same state feeds the property,
 * CSV, report and image exports.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.export.ImageExporter;
import com.welneria.framework.gui.ColorUtils;
import com.welneria.framework.gui.UiColors;
import com.welneria.framework.gui.builder.MenuBuilder;
import com.welneria.framework.gui.builder.ToolBarBuilder;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;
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
import com.zendeno.agent.model.AgentMethod;
import com.zendeno.agent.model.AgentPoint;
import com.zendeno.cli.CliOption;
import com.zendeno.common.export.ExportFormat;
import com.zendeno.common.method.MethodKey;
import com.zendeno.core.jfr.model.ComplexityData;
import com.zendeno.core.jfr.model.FilterCriteria;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.base.view.AbstractChartView;
import com.zendeno.frontend.base.view.ReportRow;
import com.zendeno.frontend.base.view.ViewContext;
import com.zendeno.frontend.views.ChartProvider;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.advanced.Messages;
import com.zendeno.frontend.views.advanced.complexity.actions.HidePointsAction;
import com.zendeno.frontend.views.advanced.complexity.actions.RemovePointsAction;
import com.zendeno.frontend.views.advanced.complexity.actions.ResetPointsAction;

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

public class ComplexityView extends AbstractChartView<FrontendWindow>
  implements ChartProvider, ListSelectionListener
{
  public static final String COMPLEXITY_KEY = "zendeno.advancedCpu.complexity";
  
  private static final ChartStyle POINT_STYLE;
  
  private static final ChartStyle LINE_STYLE;
  
  /**
   * Name matched by removeFitModels to tell fit line models apart from the points model.
   */
  private static final String FIT_NAME = "fit";
  
  private static final CliOption FIT_OPTION;
  
  private static final String METHOD_NAME = "method";

  private static final CliOption METHOD_OPTION;

  /**
   * Name of the scatter model; getPointsModel looks the model up on the chart by this same
   * literal, and the report uses it as a key.
   */
  private static final String POINTS_NAME = "points";

  private MethodComboBox methodBox;

  private FitComboBox fitBox;

  private Chart chart;
  private RemovePointsAction removePointsAction;
  private HidePointsAction hidePointsAction;
  private ResetPointsAction resetPointsAction;
  private ComplexityData profile;
  /**
   * One series per method, built lazily by getSeries; removed points and computed fits live in the
   * cached series, so they survive switching to another method and back. Cleared by setProfile and
   * trimmed by resetSeries.
   */
  private Map<AgentMethod, FitSeries> seriesCache = new HashMap<>();
  /**
   * Background fit job for the latest series; an unfinished one is cancelled when updateFit starts
   * another.
   */
  private SwingWorker<Void, Void> fitWorker;
  /**
   * Sorted view of the points model that exists only during a CSV export: made in
   * addExportHeaders, dropped by addExportRow once the rows run out.
   */
  private SortedChartModel sortedModel;
  /**
   * Series now shown; refreshChart compares against it to skip rebuilding the chart when the
   * selection leads to the same series.
   */
  private FitSeries currentSeries;

  static
  {
    // Turns off the rollover listener's select-while-dragging default, leaving selection during a
    // drag to the rectangle handler set up in addListeners.
    UIManager.getDefaults().put("ChartRolloverListener.selectWhileDragging", Boolean.valueOf(false));
    // Points are half-transparent blue (alpha 128 of 255) so overlapping points stay visible, with
    // a separate dark-theme color.
    POINT_STYLE = new ChartStyle(new LightOrDarkColor(new Color(0, 0, 255, 128), UiColors.DARK_POINT), PointShape.DISC);
    // Fit lines: points hidden, lines shown, drawn 2 pixels wide in a green adjusted for the
    // theme.
    LINE_STYLE = new ChartStyle(ColorUtils.adjustForTheme(Color.GREEN), false, true);
    LINE_STYLE.setLineWidth(2);
    // The value hint lists best followed by every fit type name, the same choices selectFit
    // accepts.
    FIT_OPTION = new CliOption("fit", "best|" + joinNames(FitType.values()), Messages.get("complexity.fit.help.console"));
    METHOD_OPTION = new CliOption("method", "<method name>", Messages.get("complexity.method.name.help.console"));
  }

  public ComplexityView(ViewContext<FrontendWindow> paramViewContext)
  {
    super(paramViewContext);
    setViewType(ViewType.COMPLEXITY_ANALYSIS);
  }

  public ComplexityData getProfile()
  {
    return this.profile;
  }

  public void setProfile(ComplexityData paramComplexityData)
  {
    this.profile = paramComplexityData;
    // Cached series were built from the old profile's methods, so they are dropped; the chart
    // itself is not redrawn here.
    this.seriesCache.clear();
  }

  public RemovePointsAction getRemovePointsAction()
  {
    return this.removePointsAction;
  }

  public HidePointsAction getHidePointsAction()
  {
    return this.hidePointsAction;
  }

  public ResetPointsAction getResetPointsAction() {
    return this.resetPointsAction;
  }

  protected void createActions()
  {
    super.createActions();
    this.removePointsAction = new RemovePointsAction(this);
    this.hidePointsAction = new HidePointsAction(this);
    this.resetPointsAction = new ResetPointsAction(this);
  }

  protected void addCliOptions(List<CliOption> paramList)
  {
    super.addCliOptions(paramList);
    paramList.add(FIT_OPTION);
    paramList.add(METHOD_OPTION);
    // Registers a graph option with an empty value hint and empty help text.
    addOption(paramList, "graph", "", "");
  }

  public boolean applyProperties(Properties paramProperties, ExportFormat paramExportFormat)
  {
    // Method and fit are applied only after the inherited and chart properties succeed; any
    // failure returns false without touching the boxes.
    if ((super.applyProperties(paramProperties, paramExportFormat)) && (applyChartProperties(paramProperties, paramExportFormat, "")))
    {
      // The method is selected before the fit, since the fit box holds the fits of whichever
      // series the method selection leads to; an absent method property passes null to
      // selectMethod.
      if (!this.methodBox.selectMethod(paramProperties.getProperty("method", null))) return false;

      // Without a fit property the best fit is chosen; selectFit reports unknown or unavailable
      // names on standard error and returns false.
      String str = paramProperties.getProperty("fit", "best");
      if (!this.fitBox.selectFit(str)) return false;

      return true;
    }

    return false;
  }

  protected void createComponents()
  {
    super.createComponents();

    this.methodBox = new MethodComboBox();
    this.fitBox = new FitComboBox();

    this.chart = new Chart();
    this.chart.setBackground(ColorUtils.getBackgroundColor());
    this.chart.setChartBackground(ColorUtils.getBackgroundColor());

    // One lazily resolved Label.foreground color serves the axis, labels and ticks so they follow
    // the look and feel.
    Color localColor = getAxisColor();
    this.chart.setAxisColor(localColor);
    this.chart.setLabelColor(localColor);
    this.chart.setTickColor(localColor);
    this.chart.setGridColor(UiColors.GRID);
    this.chart.setAnimateOnShow(false);
    this.chart.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
    this.chart.setXAxis(styleAxis(new NumericAxis(Messages.get("complexity.title"))));
    this.chart.setYAxis(styleAxis(new NumericAxis(Messages.get("time.title"))));

    DefaultPointRenderer localDefaultPointRenderer = new DefaultPointRenderer();
    localDefaultPointRenderer.setOutlineWidth(4.0F);
    this.chart.setPointRenderer(localDefaultPointRenderer);

    this.chart.setSelectionEnabled(true);
    this.chart.setSelectionShowsOutline(true);
    this.chart.setComponentPopupMenu(new ComplexityPopupMenu(this));

    // refreshChart enables and disables the point actions, so createActions must already have run;
    // with no method selected yet this shows an empty points model.
    refreshChart();
  }

  private Axis styleAxis(Axis paramAxis)
  {
    // Label text gets the same foreground color as the axis; getSeries calls this again after
    // replacing the Y label.
    paramAxis.getLabel().setColor(getAxisColor());
    return paramAxis;
  }

  protected void addListeners()
  {
    super.addListeners();

    // Choosing another method rebuilds the chart; refreshChart returns early when the series is
    // unchanged.
    this.methodBox.addActionListener(e -> refreshChart());

    this.fitBox.addActionListener(e ->
    {
      // Choosing a fit swaps only the line model; the points and their selection stay.
      removeFitModels();
      addFitModel(this.fitBox.getSelectedFit());
    });
    // zooming is only started with the left mouse button
    RubberBandZoomer zoomer = new RubberBandZoomer(this.chart)
    {
      public void mousePressed(MouseEvent mouseEvent)
      {
        if (mouseEvent.getButton() == 1) super.mousePressed(mouseEvent);
      }
    };
    this.chart.addDrawable(zoomer);
    this.chart.addMouseListener(zoomer);
    this.chart.addMouseMotionListener(zoomer);
    // the dragged rectangle selects the points inside it instead of zooming
    zoomer.addZoomListener(e ->
    {
      if (((Object) e instanceof RectangleSelectionEvent))
      {
        // The event location is the dragged rectangle in pixels; its two opposite corners are
        // converted to data coordinates below.
        Rectangle localRectangle = (Rectangle)e.getLocation();
        Point localPoint = localRectangle.getLocation();
        Point oppositeCorner = new Point(localPoint.x + localRectangle.width, localPoint.y + localRectangle.height);

        Point2D startPoint = this.chart.calculateUserPoint(localPoint);
        Point2D endPoint = this.chart.calculateUserPoint(oppositeCorner);
        // A null conversion for either corner leaves the selection as it is.
        if ((startPoint != null) && (endPoint != null))
        {
          Rectangle2D localRectangle2D = new Rectangle2D.Double();
          // setFrameFromDiagonal orders the corners itself, which matters because pixel y grows
          // downward while data y grows upward, so the top-left pixel corner maps to the larger
          // data y.
          localRectangle2D.setFrameFromDiagonal(startPoint, endPoint);

          DefaultChartModel localDefaultChartModel = getPointsModel();
          ListSelectionModel localListSelectionModel = getSelectionModel();
          // Each drag replaces the previous selection rather than adding to it.
          localListSelectionModel.clearSelection();
          // i counts every chartable in model order so it lines up with the selection model's
          // indices; only ChartPoint3D entries inside the rectangle are selected, e.g. a point at
          // (500, 3.2) with a rectangle from (400, 2) to (600, 4) gets its index selected.
          int i = 0;
          Iterator pointIterator;
          for (pointIterator = localDefaultChartModel.iterator(); pointIterator.hasNext(); ) { Chartable localChartable = (Chartable)pointIterator.next();

            if (((localChartable instanceof ChartPoint3D)) && 
              (localRectangle2D.contains(localChartable.getX().position(), localChartable.getY().position()))) {
              localListSelectionModel.addSelectionInterval(i, i);
            }
            i++;
          }
        }
      }
    });
  }

  protected void addActions(ToolBarBuilder toolBarBuilder)
  {
    super.addActions(toolBarBuilder);

    toolBarBuilder.addAction(this.removePointsAction, 
      ToolBarBuilder.GROUP_MAIN);
    toolBarBuilder.addAction(this.hidePointsAction, 
      ToolBarBuilder.GROUP_MAIN);
    toolBarBuilder.addAction(this.resetPointsAction, 
      ToolBarBuilder.GROUP_MAIN);
    toolBarBuilder.addSeparator(
      ToolBarBuilder.GROUP_EXPORT);
    toolBarBuilder.addAction(getExportAction(), 
      ToolBarBuilder.GROUP_EXPORT);
  }

  protected void addMenus(MenuBuilder menuBuilder)
  {
    super.addMenus(menuBuilder);

    menuBuilder.addAction(this.removePointsAction, 
      MenuBuilder.GROUP_MAIN);
  }

  private void refreshChart()
  {
    AgentMethod localAgentMethod = getSelectedMethod();
    FitSeries localFitSeries = getSeries(localAgentMethod);
    // Reselecting the method whose series is already shown does nothing, so removed points and the
    // current fit line are kept.
    if (Objects.equals(this.currentSeries, localFitSeries)) return;

    // Drops the old points and fit models, and detaches this view's selection listener with them.
    clearChartModels();
    this.currentSeries = localFitSeries;
    this.chart.addModel(localFitSeries.getModel(), POINT_STYLE);
    updateAxisRanges();
    // This view is registered on the new points model's selection model; clearChartModels removes
    // it again before the models go, so one listener is active per refresh.
    getSelectionModel().addListSelectionListener(this);

    this.removePointsAction.setEnabled(false);
    this.hidePointsAction.setEnabled(false);
    // Reset is offered only when points have been removed, i.e. the shown model holds fewer points
    // than the method has, e.g. 40 of 42.
    this.resetPointsAction.setEnabled((localAgentMethod != null) && 
      (getPointsModel().getPointCount() != localAgentMethod.getPoints().size()));

    // Fits come last, after the points model is on the chart, since applyFits adds the fit line on
    // top.
    updateFit(localFitSeries);
  }

  private void updateFit(FitSeries paramFitSeries) {
    DefaultChartModel localDefaultChartModel = paramFitSeries.getModel();
    // Fits are computed only when the series has at least 3 points and no fits yet; otherwise the
    // existing fits, or a single none entry when the series has no fit type, are applied straight
    // away.
    boolean bool = !paramFitSeries.getFits().isEmpty();

    if ((localDefaultChartModel.getPointCount() >= 3) && (!bool)) {
      // Empties and disables the fit box while computing; its renderer shows the calculating text
      // for the empty selection.
      this.fitBox.clearFits();
      // An unfinished earlier job is cancelled, interrupting its thread, before a new one starts.
      if ((this.fitWorker != null) && (!this.fitWorker.isDone())) this.fitWorker.cancel(true);

      // Headless runs compute and apply synchronously, so the fit box is filled before this method
      // returns.
      if (FrontendApplication.getInstance().isHeadless()) {
        computeFits(paramFitSeries);
        applyFits(paramFitSeries);
      } else {
        // Raw SwingWorker: computeInBackground runs off the event thread through doInBackground,
        // and done applies the fits on the event dispatch thread.
        this.fitWorker = new SwingWorker()
        {
          protected Void computeInBackground() throws Exception
          {
            return ComplexityView.this.computeFits(paramFitSeries);
          }

          protected void done()
          {
            ComplexityView.this.applyFits(paramFitSeries);
          }

          protected Object doInBackground() throws Exception
          {
            return computeInBackground();
          }
        };
        this.fitWorker.execute();
      }
    } else {
      applyFits(paramFitSeries);
    }
  }

  /**
   * Computes fits into the series itself; a failing calculation is printed and swallowed, leaving
   * the series with whatever fits it holds. Returns null to serve as the worker's Void result.
   */
  private Void computeFits(FitSeries paramFitSeries) {
    try {
      ComplexityCalculator.calculate(paramFitSeries);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    return null;
  }

  private void applyFits(FitSeries paramFitSeries) {
    FitType localFitType = paramFitSeries.getFitType();
    if (localFitType != null) {
      // The series' fit type picks the fit that is drawn as the line and marked best in the box.
      CurveFit localCurveFit = paramFitSeries.fitFor(localFitType);
      addFitModel(localCurveFit);
      this.fitBox.setFits(paramFitSeries.getFits().values(), localCurveFit);
    } else {
      // Without a fit type the box is left with the single CurveFit.NONE entry and no best fit.
      this.fitBox.setFits(Collections.singleton(CurveFit.NONE));
    }
    // Re-enables the box that clearFits disabled.
    this.fitBox.setEnabled(true);
  }

  private void addFitModel(CurveFit paramCurveFit) {
    // A null fit adds nothing, e.g. when the box selection is empty after clearFits.
    if (paramCurveFit != null)
      this.chart.addModel(paramCurveFit.getChartModel(), LINE_STYLE);
  }

  private void clearChartModels()
  {
    // Unregistering needs the points model still on the chart, because getSelectionModel finds the
    // selection model through it, so it happens before removeModels; with no models there is
    // nothing to detach.
    if (this.chart.getModels().size() > 0) {
      getSelectionModel().removeListSelectionListener(this);
      this.chart.removeModels();
    }
  }

  private FitSeries getCurrentSeries() {
    // Resolves the series from the method box again, so it is the cached instance whenever a
    // method is selected.
    return getSeries(getSelectedMethod());
  }

  private FitSeries getSeries(AgentMethod paramAgentMethod) {
    FitSeries series;
    if (paramAgentMethod != null) {
      // Cache lookup by the AgentMethod instance of the current profile.
      series = (FitSeries)this.seriesCache.get(paramAgentMethod);
      if (series == null)
      {
        DefaultChartModel model = new DefaultChartModel("points");
        SeriesTotals totals = summarize(paramAgentMethod);
        // The time unit is chosen from the sum of all point times, not from the largest one.
        AxisScale scale = unitFor(totals.timeSum);

        // The Y label and X tick format are set here, when a series is built, and not when it
        // comes from the cache.
        this.chart.getYAxis().setLabel(Messages.get("time.in.0.title", new Object[] { scale.unit }));
        styleAxis(this.chart.getYAxis());

        DefaultNumericTickCalculator tickCalculator = (DefaultNumericTickCalculator)(Object)this.chart.getXAxis().getTickCalculator();
        // Large complexity values, judged by their sum exceeding one million, switch the X ticks
        // to engineering notation such as 1.2E6; smaller ones use the locale's plain number
        // format.
        if (totals.xSum > 1000000L)
          tickCalculator.setNumberFormat(new DecimalFormat("##0.#E0"));
        else {
          tickCalculator.setNumberFormat(NumberFormat.getInstance());
        }
        // Each point becomes (x, time in the chosen unit, size). Size is 50 times the point's
        // share of calls, rounded, at least 2: 10 of 100 calls gives 5, 1 of 1000 gives 2. With
        // the ms scale, a time of 5000 plots as 5.0.
        for (AgentPoint point : paramAgentMethod.getPoints()) {
          // the point size reflects its share of all calls
          double d1 = Math.round(Math.max(2.0D, 50.0D * point.getCalls() / totals.callsSum));
          double d2 = 1.0D * point.getTime() / scale.divisor;
          model.addPoint(new ChartPoint3D(point.getX(), d2, d1));
        }
        // The series wraps this model; removals edit it in place, so they persist in the cache.
        series = new FitSeries(model);
        this.seriesCache.put(paramAgentMethod, series);
      }
    }
    else {
      // With no method selected, an empty series that is not cached.
      series = new FitSeries(new DefaultChartModel("points"));
    }
    return series;
  }

  private void updateAxisRanges() {
    DefaultChartModel localDefaultChartModel = getPointsModel();
    setAxisRange(this.chart.getXAxis(), localDefaultChartModel.getXRange());
    setAxisRange(this.chart.getYAxis(), localDefaultChartModel.getYRange());
  }

  private void setAxisRange(Axis paramAxis, Range<Double> paramRange) {
    paramAxis.setAxisColor(getAxisColor());
    if (paramRange != null) {
      // Axes start at 0 and end 10% above the largest value, e.g. a maximum of 50 gives 0 to 55; a
      // maximum of 0 gives 0 to 1 so the range is not empty. A null range leaves the axis range as
      // it was.
      double d = paramRange.maximum().doubleValue() * 1.1D;
      if (d == 0.0D) d = 1.0D;
      paramAxis.setRange((Range) new NumericRange(Double.valueOf(0.0D), Double.valueOf(d)));
    }
  }

  private Color getAxisColor() {
    return new LazyUiManagerColor("Label.foreground");
  }

  private SeriesTotals summarize(AgentMethod paramAgentMethod)
  {
    SeriesTotals localSeriesTotals = new SeriesTotals();
    for (AgentPoint localAgentPoint : paramAgentMethod.getPoints()) {
      // Sums are kept as long, widening each per-point value.
      localSeriesTotals.xSum += localAgentPoint.getX();
      localSeriesTotals.timeSum += localAgentPoint.getTime();
      localSeriesTotals.callsSum += (long) localAgentPoint.getCalls();
    }

    return localSeriesTotals;
  }

  private AxisScale unitFor(long paramLong) {
    // Picks the unit from the total: over 10,000,000 divides by 1,000,000 for seconds, over 10,000
    // by 1,000 for milliseconds, else by 1 for microseconds. E.g. a total of 25,000 picks ms, so a
    // point time of 5000 plots as 5.0.
    if (paramLong > 10000000L) return new AxisScale(1000000L, "s");
    if (paramLong > 10000L) return new AxisScale(1000L, "ms");
    return new AxisScale(1L, "\u00b5s");
  }

  private AgentMethod getSelectedMethod() {
    MethodKey localMethodKey = this.methodBox.getSelectedKey();
    // Null when nothing is selected or no profile is set.
    if ((localMethodKey == null) || (this.profile == null)) return null;

    // Linear search matching class name, method name and signature; the first match wins.
    for (AgentMethod localAgentMethod : this.profile.getMethods()) {
      if ((localAgentMethod.getClassName().equals(localMethodKey.getClassName())) && 
        (localAgentMethod.getMethodName().equals(localMethodKey.getMethodName())) && 
        (localAgentMethod.getSignature().equals(localMethodKey.getSignature())))
      {
        return localAgentMethod;
      }
    }

    return null;
  }

  public void restoreSession()
  {
    super.restoreSession();
    // The session's method name is selected, then the chart refreshed; refreshChart returns early
    // if that series is already shown.
    this.methodBox.selectMethod(((FrontendWindow)getWindow()).getSessionConf().getComplexityConf().getMethodName());
    refreshChart();
    updateAction(getExportAction());
  }

  protected String getContentViewName()
  {
    return "contentView";
  }

  protected void layoutContent()
  {
    super.layoutContent();

    JPanel localJPanel = getContentPanel();
    // A single growing column; each wrap ends a row.
    localJPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

    // Labels share the header size group so both boxes start at the same x, the boxes share a
    // height group, and the chart takes the remaining space.
    localJPanel.add(new JLabel(Messages.get("complexity.recording.label")), "split, sgx header");
    localJPanel.add(this.methodBox, "growx, wrap, sgy dropdown");
    localJPanel.add(new JLabel(Messages.get("curve.fits.label")), "split, sgx header");
    localJPanel.add(this.fitBox, "growx, wrap, sgy dropdown");
    localJPanel.add(this.chart, "push, grow");
  }
  /**
   * CSV and properties exports are added to the formats the base view supports.
   */
  protected boolean supportsFormat(ExportFormat paramExportFormat) { return (super.supportsFormat(paramExportFormat)) || (paramExportFormat == ExportFormat.CSV) || (paramExportFormat == ExportFormat.PROPERTIES); }

  public String getViewName()
  {
    return "complexity";
  }

  protected void addReportEntries(LinkedHashMap<String, String> paramLinkedHashMap)
  {
    // Entries describe the points model as currently shown, including any removals.
    DefaultChartModel localDefaultChartModel = getPointsModel();
    Range xRange = localDefaultChartModel.getXRange();
    Range yRange = localDefaultChartModel.getYRange();
    CurveFit localCurveFit = this.fitBox.getSelectedFit();

    MethodKey localMethodKey = this.methodBox.getSelectedKey();

    if (localMethodKey != null) paramLinkedHashMap.put("method", localMethodKey.toString());

    paramLinkedHashMap.put("points", String.valueOf(localDefaultChartModel.getPointCount()));
    // X bounds are rounded to whole numbers; Y bounds keep their scaled double values.
    paramLinkedHashMap.put("xmin", String.valueOf(Math.round(((Double)xRange.minimum()).doubleValue())));
    paramLinkedHashMap.put("xmax", String.valueOf(Math.round(((Double)xRange.maximum()).doubleValue())));
    paramLinkedHashMap.put("ymin", String.valueOf(yRange.minimum()));
    paramLinkedHashMap.put("ymax", String.valueOf(yRange.maximum()));

    // Fit details appear only for a fit with a type; parameters are keyed parameter0, parameter1
    // and so on in array order.
    if (localCurveFit.getType() != null) {
      paramLinkedHashMap.put("fit", String.valueOf(localCurveFit.getType().toString()));
      paramLinkedHashMap.put("r2", String.valueOf(localCurveFit.getRSquared()));
      double[] parameters = localCurveFit.getParameters();
      for (int i = 0; i < parameters.length; i++)
        paramLinkedHashMap.put("parameter" + i, String.valueOf(parameters[i]));
    }
  }

  protected void addReportRows(List<ReportRow> paramList)
  {
    super.addReportRows(paramList);
    CurveFit localCurveFit = this.fitBox.getSelectedFit();

    MethodKey localMethodKey = this.methodBox.getSelectedKey();
    if (localMethodKey != null) paramList.add(new ReportRow(
        Messages.get("method.parameter.label"), "method", localMethodKey.toString()));
    paramList.add(new ReportRow(
      Messages.get("curve.fit.parameter.label"), "curveFit", localCurveFit.getType().name().toLowerCase()));
    // R squared is shown with up to three decimals through the fit box's format.
    paramList.add(new ReportRow("R<sup>2</sup>", "r2", FitComboBox.NUMBER_FORMAT.format(localCurveFit.getRSquared())));
  }

  protected boolean exportChart(PrintWriter paramPrintWriter, File paramFile)
  {
    // Renders the chart to an image file whose name is built from chart and the export file, then
    // writes a tag with the image size; always reports success.
    BufferedImage localBufferedImage = ChartUtils.createImage(this.chart);
    String str = ImageExporter.createImageName("chart", paramFile);
    ImageExporter.writeImage(localBufferedImage, str, paramFile);
    ImageExporter.writeImageTag(paramPrintWriter, str, localBufferedImage.getWidth(), localBufferedImage.getHeight(), false);
    return true;
  }

  protected void addExportHeaders(List<String> paramList)
  {
    paramList.add(this.chart.getXAxis().getLabel().getLabel());
    paramList.add(this.chart.getYAxis().getLabel().getLabel());
    paramList.add("Count");
    // Builds the sorted view that addExportRow reads, so headers must be requested before any
    // rows.
    this.sortedModel = new SortedChartModel(getPointsModel(), Orientation.vertical);
  }

  protected boolean addExportRow(int paramInt, List<String> paramList)
  {
    // Past the last point the sorted view is released and false ends the rows.
    if (paramInt >= this.sortedModel.getPointCount()) {
      this.sortedModel = null;
      return false;
    }

    Chartable3D localChartable3D = (Chartable3D)this.sortedModel.getPoint(paramInt);
    // X and size are rounded to whole numbers; Y is written in the scaled time unit.
    paramList.add(String.valueOf(Math.round(localChartable3D.getX().position())));
    paramList.add(String.valueOf(localChartable3D.getY().position()));
    paramList.add(String.valueOf(Math.round(localChartable3D.getZ().position())));
    return true;
  }

  public void removeSelectedPoints()
  {
    DefaultChartModel localDefaultChartModel = getPointsModel();
    ListSelectionModel localListSelectionModel = getSelectionModel();
    // Selected points are collected first and removed afterwards, so removals cannot shift the
    // indices still being checked against the selection.
    int i = 0;
    List localList = new ArrayList<>();
    for (Iterator pointIterator = localDefaultChartModel.iterator(); pointIterator.hasNext(); ) { Chartable localChartable = (Chartable)pointIterator.next();

      if (((localChartable instanceof ChartPoint3D)) && (localListSelectionModel.isSelectedIndex(i))) {
        localList.add(localChartable);
      }
      i++;
    }
    for (Chartable localChartable : (List<Chartable>) localList) {
      localDefaultChartModel.removePoint(localChartable, false);
    }
    // Reset becomes available once at least one point is gone.
    if (!localList.isEmpty()) this.resetPointsAction.setEnabled(true);

    // After the removals the selection is cleared and the model updated, then the axes are
    // rescaled and fits recomputed for the remaining points.
    localListSelectionModel.clearSelection();
    localDefaultChartModel.update();

    updateAxisRanges();
    refreshFits();
  }

  private void refreshFits() {
    removeFitModels();
    FitSeries localFitSeries = getCurrentSeries();
    // Marks the series' fits stale before updateFit, whose recomputation runs only when the series
    // reports no fits.
    localFitSeries.invalidate();
    updateFit(localFitSeries);
  }

  private void removeFitModels() {
    for (Iterator modelIterator = this.chart.getModels().iterator(); modelIterator.hasNext(); ) { ChartModel localChartModel = (ChartModel)modelIterator.next();

      // Only models named fit are removed, leaving the points model and its selection.
      if (Objects.equals(localChartModel.getName(), "fit"))
        this.chart.removeModel(localChartModel);
    }
  }

  public void valueChanged(ListSelectionEvent paramListSelectionEvent) {
    // The remove and hide actions are enabled exactly while at least one point is selected.
    boolean bool = !getSelectionModel().isSelectionEmpty();
    this.removePointsAction.setEnabled(bool);
    this.hidePointsAction.setEnabled(bool);
  }

  public boolean accepts(FilterCriteria.Criterion paramCriterion) {
    // Hidden criteria are rejected; every other criterion is accepted.
    return !paramCriterion.isHidden();
  }

  private ListSelectionModel getSelectionModel() {
    // Selection model the chart keeps for the points model; its indices follow the model's point
    // order.
    return this.chart.getSelectionsForModel(getPointsModel());
  }

  private DefaultChartModel getPointsModel() {
    return (DefaultChartModel)this.chart.getModel("points");
  }

  public void clearPointSelection() {
    getSelectionModel().clearSelection();
    // update is called so the chart picks up the cleared selection.
    getPointsModel().update();
  }

  public void resetSeries() {
    // Drops the cached series so getSeries rebuilds it from all of the method's points, undoing
    // removals and discarding its fits.
    this.seriesCache.remove(getSelectedMethod());
    refreshChart();
  }

  public void resetProfile()
  {
    // Replaces the profile with an empty one, which also empties the series cache.
    setProfile(new ComplexityData());
  }

  /**
   * Totals over one method's points, used for the time unit, the X tick format and the point
   * sizes.
   */
  private static class SeriesTotals
  {
    public long xSum;
    public long timeSum;
    public long callsSum;
  }

  /**
   * Divisor applied to raw point times, and the unit shown in the Y label.
   */
  private static class AxisScale
  {
    public long divisor;
    public String unit;

    public AxisScale(long paramLong, String paramString)
    {
      this.divisor = paramLong;
      this.unit = paramString;
    }
  }
}
