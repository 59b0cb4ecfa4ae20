/*
 * Base Swing panel for a zoomable, horizontally scrolling chart over a data model. It maps screen
 * x to data values through unitsPerPixel and the scroll offset, derives tick spacing from that
 * scale, and paints content, a hover highlight and call markers. Zoom changes unitsPerPixel by a
 * cube root of ten per level, while time-range mode instead stretches the whole data length across
 * the canvas. initLayout must run before painting or mouse handling, since chartPane and formatter
 * are created there. Repaints caused by the model are coalesced through a one-shot timer.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.ButtonWrapper;
import com.welneria.framework.gui.SwingLafUtils;
import com.app.ui.ColorSwatchIcon;
import com.welneria.framework.gui.scroll.Bounds;
import com.welneria.framework.gui.scroll.Canvas;
import com.welneria.framework.gui.scroll.Overlay;
import com.welneria.framework.gui.scroll.Painter;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.gui.scroll.ScrollableContent;
import com.welneria.framework.gui.scroll.TooltipProvider;
import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.swing.SimpleScrollPane;
import com.zendeno.core.markers.CallMarker;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.config.option.TickMarks;
import com.zendeno.view.config.option.TimeMarkerMode;
import com.zendeno.frontend.view.FrontendWindow;
import com.zendeno.frontend.view.chart.ModelEvent;
import com.zendeno.frontend.view.chart.ModelListener;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * 带时间刻度、缩放按钮和鼠标提示的图表面板基类
 */

public abstract class AbstractTimelinePanel<F extends FrontendWindow> extends JPanel implements ScrollableContent,
      Painter, ModelListener, PropertyChangeListener, SwingConstants {
   protected static final int UNSET = -1;
   /**
    * TENTH_UNIT is 0.1, so the next three constants come to about 100, 6000 and 360000.
    */
   public static final double TENTH_UNIT = Math.pow(10, -1);
   public static final double HUNDRED = 1000 * TENTH_UNIT;
   public static final double SIXTY_UNITS = 60 * HUNDRED;
   public static final double THREE_HUNDRED_SIXTY_THOUSAND = 60 * SIXTY_UNITS;
   public static final double THOUSAND = 1000;
   // ln(10)的倒数
   public static final double INV_LN10 = 1 / Math.log(10);
   public static final Color GRAY = new Color(128, 128, 128);
   public static final Color LIGHT_GRAY = new Color(196, 196, 196);
   // 限制坐标点
   private static final int SCALE_LIMIT = 2147483;
   // 最小的刻度
   private static final int MIN_TICK_PIXELS = 80;
   // 每级缩放的倍数
   private static final double CUBE_ROOT_OF_TEN = Math.pow(10, 0.333333343f);
   // 高亮颜色
   private static final Color HIGHLIGHT_COLOR = new Color(100, 180, 100);
   // 细的笔触
   private static final BasicStroke THIN_STROKE = new BasicStroke(1.0f);
   // tooltip的偏移量
   private static final int TOOLTIP_OFFSET = 15;
   // 当前图表的高度
   private int panelHeight;
   // 图表的宽度
   private int panelWidth;
   // 数据长度
   private int dataLength;
   // 每个像素对应的数据单位
   private double unitsPerPixel;
   // 缩放的级别
   private int zoomLevel = 0;
   // 最小的缩放级别
   private int minZoomLevel = Integer.MIN_VALUE;
   /**
    * tickLevel is roughly the power of ten of majorTickSpacing in data units. The two *TickPixels
    * fields serve as horizontal scroll increments in pixels.
    */
   private int tickLevel;
   private int majorTickSpacing;
   private int minorTickSpacing;
   private int minorTickPixels;
   private int majorTickPixels;
   // 刻度格式化
   private HistogramRuler formatter;
   // 缩放操作的按钮
   private JButton zoomInButton;
   private JButton zoomOutButton;
   private JButton fitButton;
   // 控制滚动的
   private ScrollPanel chartPane;
   private JPanel centerPanel;
   private SimpleScrollPane scrollPane;
   private Point mousePoint = null;
   private Point lastMousePoint = null;
   private Timer repaintTimer;
   /**
    * Also the monitor held while painting.
    */
   private final ChartHost<F, ?> dataModel;
   private double finestScale;
   private double baseScale;
   private double coarseScale;
   private double coarsestScale;
   private double defaultScale;
   /**
    * Filled by paintContent on each paint and run after the highlight, so their drawing lands on
    * top of it.
    */
   private List<Runnable> deferredPaints = new ArrayList<>();
   /**
    * Non-null only while a popup from createTooltip is showing; while it is set, the plain tooltip
    * text is suppressed.
    */
   private TooltipContent tooltip;

   protected AbstractTimelinePanel(ChartHost<F, ?> dataModel) {
      this.dataModel = dataModel;
      // 下面的常量都是根据我们分配的像素数据和实际时间的一个映射
      initScales();
      // This call and initScales both run during construction, before any subclass field
      // initializers.
      dataLength = computeDataLength();
      // One-shot 100 ms timer. start() while it is still pending does not restart it, so a burst
      // of model changes collapses into one refresh.
      repaintTimer = new Timer(100, event -> SwingUtilities.invokeLater(() -> chartPane.refresh()));
      repaintTimer.setRepeats(false);
   }

   private void initScales() {
      // With the default minimum precision of -1, this gives defaultScale 10, baseScale 0.1,
      // finestScale 0.0001, coarseScale 100 and coarsestScale 6000.
      defaultScale = Math.pow(10, getDefaultPrecision());
      // The scale starts at defaultScale, which matches zoom level 0.
      unitsPerPixel = defaultScale;
      baseScale = Math.pow(10, getMinPrecision());
      finestScale = baseScale / THOUSAND;
      coarseScale = baseScale * THOUSAND;
      coarsestScale = 60 * coarseScale;
   }


   public int getLeftMargin() {
      return 0;
   }

   protected int getDefaultPrecision() {
      return getMinPrecision() + 2;
   }

   // 这个是最小精度
   public int getMinPrecision() {
      return -1;
   }

   public double getFinestScale() {
      return finestScale;
   }

   public double getBaseScale() {
      return baseScale;
   }

   public double getCoarseScale() {
      return coarseScale;
   }

   public double getCoarsestScale() {
      return coarsestScale;
   }

   @Override
   public void onChange(ModelEvent event) {
      // Changes from our own model are coalesced through the timer; any other source refreshes at
      // once.
      if (event.getSource() == dataModel) {
         scheduleRepaint();
      } else {
         chartPane.refresh();
      }
   }

   public ChartHost getDataModel() {
      return dataModel;
   }

   // 导出数据
   public abstract void exportTo(PrintWriter writer, File path);

   // 返回一个视图内容
   protected abstract Box createViewContent();

   // 计算数据长度
   protected abstract int computeDataLength();

   protected abstract int getTickThreshold();

   // 进行相应的图表绘制工作
   protected abstract void paintContent(Graphics2D g, int left, int right, List<Runnable> deferredPaints);

   protected abstract boolean isZoomable();

   public abstract int getOriginValue();

   protected void onPointerMoved(Point mousePoint) {
   }

   // 绘制鼠标位置的高亮竖线
   protected void paintHighlight(Graphics2D g, int left, int right, int height) {
      if (mousePoint == null) {
         return;
      }
      // toValue gives the data value under the pointer, which is checked against the value range
      // being painted. The line itself is drawn at the chart-space x.
      int startX = toValue(mousePoint.x);
      if (startX < left || startX > right) {
         return;
      }
      Object old = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      // Antialiasing is off for the 1 px line. Every graphics setting changed here is restored
      // before returning.
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      Color oldColor = g.getColor();
      Stroke oldStroke = g.getStroke();
      g.setColor(HIGHLIGHT_COLOR);
      g.setStroke(THIN_STROKE);
      int startY = toChartX(mousePoint.x);
      g.drawLine(startY, 0, startY, height);
      g.setColor(oldColor);
      g.setStroke(oldStroke);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old);
   }

   protected void paintMarkers(Graphics2D g, int right, int left, int height) {
      // A bound of -1 (UNSET) means there is no range, so nothing is drawn.
      if (right <= -1 || left <= -1) {
         return;
      }
      Object oldRenderingHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

      for (CallMarker marker : getDataModel().getDetailPanel().getMarkers(right, left)) {
         // Marker time becomes a chart x: time 1500, origin 500 and 10 units per pixel give x =
         // 100.
         int x = (int) ((marker.getTime() - getOriginValue()) / getUnitsPerPixel());
         Color oldColor = g.getColor();
         Stroke oldStroke = g.getStroke();
         g.setColor(marker.getColor());
         g.setStroke(marker.getStroke());
         g.drawLine(x, 0, x, height);
         g.setColor(oldColor);
         g.setStroke(oldStroke);
   }
   g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,oldRenderingHint);
   }

   /**
    * 是否绘制主刻度
    */
   protected boolean hasMajorTicks() {
      TickMarks tickMarks = dataModel.getChartOptions().getTickMarks();
      return tickMarks == TickMarks.MAJOR || tickMarks == TickMarks.MAJOR_AND_MINOR;
   }

   /**
    * 是否绘制次刻度
    */
   protected boolean hasMinorTicks() {
      return dataModel.getChartOptions().getTickMarks() == TickMarks.MAJOR_AND_MINOR;
   }

   public boolean isTimeScale() {
      TimeMarkerMode mode = dataModel.getChartOptions().getTimeMarkerMode();
      return mode == TimeMarkerMode.TIME_SCALE || mode == TimeMarkerMode.ENTIRE_VIEW;
   }


   protected boolean hasEntireViewRange() {
      return dataModel.getDetailPanel() != null
            && dataModel.getChartOptions().getTimeMarkerMode() == TimeMarkerMode.ENTIRE_VIEW;
   }

   public boolean isEntireView() {
      return dataModel.getChartOptions().getTimeMarkerMode() == TimeMarkerMode.ENTIRE_VIEW;
   }

   @Override
   public String getTooltipText(Point mousePoint) {
      // Plain label text is returned only while no popup tooltip is showing, so the two never
      // appear together.
      if (tooltip == null) {
         return getLabelAt(mousePoint.x);
      } else {
         return null;
      }
   }

   private String getLabelAt(int x) {
      DetailPanel detailPanel = dataModel.getDetailPanel();
      return detailPanel == null ? null : detailPanel.getTooltip(x);
   }

   @Override
   public Dimension getPreferredViewSize() {
      return new Dimension(panelWidth, panelHeight);
   }

   @Override
   public int getUnitIncrement(int direction) {
      // Direction 0 is SwingConstants.HORIZONTAL. Horizontal scrolling steps by minorTickPixels;
      // vertical scrolling steps by 10 px.
      return direction == 0 ? minorTickPixels : 10;
   }

   @Override
   public int getBlockIncrement(int direction) {
      // A block scroll is majorTickPixels horizontally and 100 px vertically.
      return direction == 0 ? majorTickPixels : 100;
   }

   @Override
   public void setViewportSize(int width, int height) {
      // In time-range mode the chart width follows the viewport. Height is never tracked, so
      // panelHeight changes only through setPanelHeight.
      if (tracksWidth()) {
         panelWidth = width;
      }
      if (tracksHeight()) {
         panelHeight = height;
      }
   }

   @Override
   public boolean tracksWidth() {
      return isTimeRangeEnabled();
   }

   @Override
   public boolean tracksHeight() {
      return false;
   }

   public BufferedImage snapshot() {
      return chartPane.createImage();
   }

   @Override
   public void paint(Bounds bounds, Graphics2D g) {
      // The model's monitor is held so that code also locking the model cannot change it
      // mid-paint.
      synchronized (dataModel) {

         // Shifts drawing by the left margin; the clip is read afterwards, so it is in shifted
         // coordinates.
         g.translate(getLeftMargin(), 0);
         Rectangle clip = g.getClipBounds();
         Color oldColor = g.getColor();
         g.setColor(Color.WHITE);
         g.fill(clip);
         g.setColor(oldColor);


         // left and right are data values (clip pixels times unitsPerPixel), not pixels.
         int left = computeStartPixel(clip, false);
         int right = computeEndPixel(clip, false);
         // Cleared on each pass so callbacks from an earlier paint never run again. Drawing order
         // is content, then highlight, then deferred callbacks.
         deferredPaints.clear();
         paintContent(g, left, right, deferredPaints);
         paintHighlight(g, left, right, getPanelHeight());
         for (Runnable deferredPaint : deferredPaints) {
            deferredPaint.run();
         }
      }
   }

   // 边框变化时重新计算刻度
   @Override
   public void propertyChange(PropertyChangeEvent event) {
      recomputeTickSpacing();
   }

   public F getTypedModel() {
      return dataModel.getOwner();
   }

   public void scheduleRepaint() {
      repaintTimer.start();
   }

   public int getDataLength() {
      return dataLength;
   }


   public void setDataLength(int dataLength) {
      // Lengths below computeDataLength() are ignored, though the fit action is still updated.
      if (dataLength >= computeDataLength()) {
         this.dataLength = dataLength;
         int canvasWidth = chartPane.getCanvas().getWidth();
         if (isTimeRangeEnabled()) {
            panelWidth = canvasWidth;
            if (dataLength > 0 && canvasWidth > 2 * getLeftMargin()) {
               // Fits all data into the canvas: 10000 units over a 1000 px canvas with zero margin
               // gives 10 units per pixel.
               unitsPerPixel = 1d * dataLength / (panelWidth - 2 * getLeftMargin());
            } else {
               // Empty data, or a canvas no wider than both margins, falls back to the default
               // scale.
               unitsPerPixel = defaultScale;
            }
         }
         // 重新计算刻度
         recomputeTicks();
         // 坐标有变化，需要重新布局一次
         chartPane.layoutPanels();
      }
      dataModel.getFitAction().update();
   }

   public void reapplyDataLength() {
      // Reruns the fit with the current length, for example after the canvas size changed.
      if (dataLength > 0) {
         setDataLength(dataLength);
      }
   }

   public void resetZoom() {
      // Drops the overflow floor raised by recomputeTickSpacing, then reapplies the current level
      // and the model's length.
      minZoomLevel = Integer.MIN_VALUE;
      setZoomLevel(zoomLevel);
      setDataLength(computeDataLength());
      recomputeTicks();
   }

   public double getUnitsPerPixel() {
      return unitsPerPixel;
   }

   public String formatRange(int right, int left) {
      return formatter.formatValue(right, left);
   }

   public String formatShortValue(int value) {
      return formatter.formatValue(value, 2);
   }

   public boolean isTimeRangeEnabled() {
      // Time-range mode is off whenever the owner reports canQuit() as false, whatever the stored
      // option says.
      if (!getTypedModel().canQuit()) {
         return false;
      } else {
         return dataModel.getChartOptions().isTimeRangeEnabled();
      }
   }

   public void setOptionEnabled(boolean enabled) {
      dataModel.getChartOptions().setTimeRangeEnabled(enabled);
      // Persists the option through the shared config, asynchronously.
      ProfilerConfig.getInstance().saveAsync();
   }

   /**
    * 刷新了这个事件，重新进行布局控制
    */
   public void updateLayout() {
      boolean timeRangeEnabled = isTimeRangeEnabled();
      // In time-range mode the data is refitted to the view. Otherwise the zoom scale is reapplied
      // and the panels are relaid out.
      if (timeRangeEnabled) {
         chartPane.prepareView();
         reapplyDataLength();
      } else {
         reapplyZoom();
      }
      chartPane.layoutPanels();
      if (!timeRangeEnabled) {
         chartPane.relayout();
      }
      dataModel.getFitAction().update();
   }

   protected boolean isHeaderVisible() {
      return true;
   }

   protected boolean isRulerVisible() {
      return true;
   }

   public int getZoomLevel() {
      return zoomLevel;
   }

   public boolean setZoomLevel(int newLevel) {
      // Levels below minZoomLevel are refused, returning false with nothing changed.
      if (newLevel < minZoomLevel) {
         return false;
      } else {
         boolean changed = zoomLevel != newLevel;
         zoomLevel = newLevel;
         // unitsPerPixel = defaultScale × 10^(level/3). With defaultScale 10, level 3 gives about
         // 100 and level -3 gives about 1.
         unitsPerPixel = defaultScale * Math.pow(CUBE_ROOT_OF_TEN, newLevel);
         // The refresh and button update run even when the level is unchanged; only the zoom
         // notification waits for a real change.
         refreshAll();
         updateButtons();
         if (changed) {
            dataModel.notifyZoomChanged();
         }
         return changed;
      }
   }

   public void reapplyZoom() {
      setZoomLevel(zoomLevel);
   }

   public void clearButtonText() {
      if (fitButton != null) {
         fitButton.setText(null);
         updateButtons();
      }
   }

   public void refreshScrollPane() {
      if (isScrollPaneVisible()) {
         centerPanel.remove(scrollPane);
         // Replaces the scroll pane so that freshly built view content is shown.
         centerPanel.add(scrollPane = createScrollPane(), BorderLayout.CENTER);
         centerPanel.revalidate();
      }
   }

   private SimpleScrollPane createScrollPane() {
      SimpleScrollPane scrollPane = new SimpleScrollPane(createViewContent());
      scrollPane.getViewport().setOpaque(false);
      scrollPane.setOpaque(false);
      scrollPane.setBorder(null);
      // 21 and 30 are ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER and
      // HORIZONTAL_SCROLLBAR_AS_NEEDED.
      scrollPane.setVerticalScrollBarPolicy(21);
      scrollPane.setHorizontalScrollBarPolicy(30);
      return scrollPane;
   }

   public void recomputeTicks() {
      recomputeTickSpacing();
      refreshHighlight();
   }


   // 像素坐标转换为数值
   public int toValue(int x) {
      // Converts screen x to a data value. Margin 0, scroll offset 200, x 50 and 10 units per
      // pixel give chart x 250 and value 2500.
      return (int) (unitsPerPixel * toChartX(x));
   }

   public int toChartX(int x) {
      return x - getLeftMargin() + chartPane.getHorizontalOffset();
   }

   public int toScreenX(int time) {
      // Inverse of toValue: 2500 / 10 − 200 + 0 gives back screen x 50.
      return (int) (time / unitsPerPixel - chartPane.getHorizontalOffset() + getLeftMargin());
   }

   protected void refreshAll() {
      recomputeTicks();
      if (isTimeRangeEnabled()) {
         reapplyDataLength();
      }
      // Replays the last pointer position so the hover highlight and tooltip follow the new scale.
      if (lastMousePoint != null) {
         onMouseMoved(lastMousePoint);
      }
   }

   protected boolean usesRawLabels() {
      return false;
   }

   // 参数调整按钮
   protected JButton getZoomInButton() {
      return zoomInButton;
   }

   protected JButton getZoomOutButton() {
      return zoomOutButton;
   }

   protected JButton getFitButton() {
      return fitButton;
   }

   public JPanel getCenterPanel() {
      return centerPanel;
   }

   public int getPanelHeight() {
      return panelHeight;
   }

   protected void setPanelHeight(int panelHeight) {
      this.panelHeight = panelHeight;
   }

   protected int getTickLevel() {
      return tickLevel;
   }

   protected int getMajorTickSpacing() {
      return majorTickSpacing;
   }

   protected int getMinorTickSpacing() {
      return minorTickSpacing;
   }

   public ScrollPanel getChartPane() {
      return chartPane;
   }

   protected void initLayout() {
      createComponents();
      layoutComponents();
      installListeners();
   }

   protected int computeStartPixel(Rectangle clip, boolean entireView) {
      // Tick spacing is computed lazily on first use, before the modulo below needs it.
      if (majorTickSpacing == 0) {
         recomputeTickSpacing();
      }
      // One pixel of slack is added on each side, and the result is in data units. Example: clip.x
      // 101 at 10 units per pixel gives 1000, which entire-view mode rounds down to 900 with a
      // spacing of 300. Negative results clamp to 0.
      int startPixel = (int) ((clip.x - 1) * unitsPerPixel);
      if (entireView) {
         startPixel -= startPixel % majorTickSpacing;
      }
      return Math.max(0, startPixel);
   }

   protected int computeEndPixel(Rectangle clip, boolean entireView) {
      if (majorTickSpacing == 0) {
         recomputeTickSpacing();
      }
      // Entire-view example: an end of 1050 with spacing 100 adds the remainder 50 to reach 1100.
      // It adds one more spacing, reaching 1200, when 1200 is below dataLength.
      int endPixel = (int) ((clip.x + clip.width + 1) * unitsPerPixel);
      if (entireView) {
         endPixel += endPixel % majorTickSpacing;
         if (endPixel + majorTickSpacing < dataLength) {
            endPixel += majorTickSpacing;
         }
      }
      return endPixel;
   }

   /**
    * 创建图表的各个组件
    */
   protected void createComponents() {
      // formatter is built first because the ScrollPanel constructor takes it.
      formatter = new HistogramRuler(this);
      // Left corners exist only when there is a row-header painter. By default createCorner
      // supplies only the bottom-right corner.
      TooltipProvider rowHeaderPainter = createBorderPainter();
      chartPane = new ScrollPanel(this, rowHeaderPainter, formatter,
            rowHeaderPainter == null ? null : createCorner(TOP, LEFT), createCorner(TOP, RIGHT),
            rowHeaderPainter == null ? null : createCorner(BOTTOM, LEFT), createCorner(BOTTOM, RIGHT),
            isRulerVisible(), isHeaderVisible());
      zoomInButton = createButton(dataModel.getZoomInAction());
      zoomOutButton = createButton(dataModel.getZoomOutAction());
      fitButton = createButton(dataModel.getFitAction());
      centerPanel = new JPanel(new BorderLayout());
      centerPanel.setBackground(Color.WHITE);
   }

   protected JPanel wrapPanel(JPanel panel) {
      return panel;
   }

   protected TooltipProvider createBorderPainter() {
      return null;
   }

   protected JComponent createCorner(int vOrientation, int hOrientation) {
      return vOrientation == BOTTOM && hOrientation == RIGHT ? new BorderedPanel(true, true, false, false)
            : null;
   }

   // 进行图表的布局
   protected void layoutComponents() {
      setBackground(Color.WHITE);
      // One growing column with each component wrapped onto its own row: the optional separator,
      // then the chart taking spare height, then the center panel after an unrelated gap.
      setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]0"));
      if (dataModel.isSeparatorEnabled()) {
         add(SwingLafUtils.newSeparator(), "growx, h 1");
      }
      add(chartPane, "grow, pushy");
      addScrollAndButtons(centerPanel);
      add(wrapPanel(centerPanel), "newline unrel, growx");
      updateButtons();
   }

   protected void addScrollAndButtons(JPanel centerPanel) {
      if (isScrollPaneVisible()) {
         centerPanel.add(scrollPane = createScrollPane(), BorderLayout.CENTER);
      }
      centerPanel.add(createButtonBar(), BorderLayout.EAST);
   }

   protected boolean isScrollPaneVisible() {
      return true;
   }

   // 进行监听的创建工作
   protected void installListeners() {
      addPropertyChangeListener("border", this);
      MouseListener mouseListener = dataModel.getMouseListener();
      Canvas canvas = chartPane.getCanvas();
      canvas.addMouseListener(mouseListener);
      chartPane.addComponentListener(new ComponentAdapter() {
         @Override
         public void componentResized(ComponentEvent event) {
            onComponentResized();
         }
      });
      canvas.addMouseMotionListener(new MouseMotionAdapter() {
         @Override
         public void mouseMoved(MouseEvent event) {
            onMouseMoved(event.getPoint());
         }
      });

      canvas.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseExited(MouseEvent event) {
            // When the pointer leaves the canvas onto the tooltip, the hover is kept; otherwise
            // the hover is cleared.
            if (!isPointerOnTooltip()) {
               onMouseMoved(null);
            }
         }
      });
   }

   void onMouseMoved(Point newMousePoint) {
      // The previous highlight point is kept so its strip can be repainted, erasing the old line.
      Point lastHoverPoint = mousePoint;
      lastMousePoint = newMousePoint;
      // toHighlightPoint returns null by default, so the base class shows no highlight line or
      // popup tooltip.
      mousePoint = toHighlightPoint(newMousePoint);

      if (lastHoverPoint != null) {
         repaintHighlight(lastHoverPoint);
      }
      // 判断tooltip
      if (tooltip != null) {
         // Any popup tooltip is dropped on each move and rebuilt below for the new position.
         tooltip.hide();
         tooltip = null;
      }
      // hover的点
      if (mousePoint != null) {
         // toHighlightPoint overrides must return null for a null pointer; the assert checks this.
         assert newMousePoint != null;
         repaintHighlight(mousePoint);
         showTooltip(newMousePoint);
      } else {
         // With no highlight, the whole canvas is repainted.
         getChartPane().getCanvas().repaint();
      }
      // While the panel is showing, pointer moves go to onPointerMoved, and a null pointer clears
      // the owner's view container.
      if (isShowing() && shouldShowTooltip()) {
         if (newMousePoint != null) {
            onPointerMoved(newMousePoint);
         } else {
            clearSelection();
         }
      }
   }

   protected boolean shouldShowTooltip() {
      return true;
   }

   /**
    * 在鼠标位置旁边显示提示
    */
   protected void showTooltip(Point newHoverPoint) {
      // createTooltip receives the data value under the highlight point; null means no popup is
      // shown.
      tooltip = createTooltip(toValue(mousePoint.x));
      if (tooltip != null) {
         String label = getLabelAt(toChartX(newHoverPoint.x));
         if (label != null) {
            tooltip.setText(label);
         }
         Canvas canvas = getChartPane().getCanvas();
         Dimension prefSize = tooltip.getPreferredSize();
         int x;
         // The tooltip flips to the left when it would overflow on the right. Canvas width 800,
         // pointer at 700 and a 120 px tooltip give 835 ≥ 800, so x = min(685, highlight x).
         if (newHoverPoint.x + TOOLTIP_OFFSET + prefSize.width >= canvas.getWidth()) {
            x = Math.min(newHoverPoint.x - TOOLTIP_OFFSET, mousePoint.x);
            tooltip.setPlacement(LEFT);
         } else {
            x = Math.max(newHoverPoint.x + TOOLTIP_OFFSET, mousePoint.x);
            tooltip.setPlacement(RIGHT);
         }
         int halfHeight = prefSize.height / 2;
         // The tooltip is centered on the pointer vertically but clamped inside the canvas. A half
         // height of 10 on a 200 px canvas keeps y within 10..190.
         int y = Math.max(halfHeight, Math.min(canvas.getHeight() - halfHeight, newHoverPoint.y));
         tooltip.show(canvas, x, y);
      }
   }

   protected Point toHighlightPoint(Point mousePoint) {
      return null;
   }

   public int getHighlightX() {
      if (mousePoint == null) {
         return -1;
      } else {
         // Chart-space x of the highlight, or -1 when there is none.
         return mousePoint.x + chartPane.getHorizontalOffset();
      }
   }

   private void repaintHighlight(Point point) {
      if (point != null) {
         // Repaints only a strip 2 × getLineWidth() wide around the point, plus a 2 px strip on
         // the overlay when there is one.
         chartPane.getCanvas().repaintRegion(
               new Rectangle(point.x - getLineWidth(), 0, 2 * getLineWidth(), getPanelHeight()));
         Overlay overlay = chartPane.getOverlay();
         if (overlay != null) {
            overlay.repaintRegion(new Rectangle(point.x - 1, 0, 2, overlay.getHeight()));
         }
      }
   }

   protected int getLineWidth() {
      return 1;
   }

   public TooltipContent createTooltip(int time) {
      return null;
   }

   protected boolean isPointerOnTooltip() {
      return false;
   }

   protected void clearSelection() {
      getTypedModel().getViewContainer().clear();
   }

   protected void onComponentResized() {
      // After a resize, the buttons, the layout and then the model content are refreshed, in that
      // order.
      updateButtons();
      updateLayout();
      dataModel.refreshContent();
   }


   // 更新缩放按钮的可用状态
   protected void updateButtons() {
      dataModel.getZoomInAction().setEnabled(
            zoomLevel != minZoomLevel && isZoomable() && !isTimeRangeEnabled() && tickLevel > getTickThreshold());
      dataModel.getZoomOutAction().setEnabled(isZoomable() && !isTimeRangeEnabled() && canZoomOut());
   }

   protected boolean canZoomOut() {
      // Zoom-out stays possible while the level is negative or the chart is still wider than the
      // visible canvas.
      return zoomLevel < 0 || chartPane.getCanvas().getWidth() < panelWidth;
   }

   protected void refreshHighlight() {
      repaintChart();
      onMouseMoved(lastMousePoint);
   }

   protected void recomputeTickSpacing() {
      // 数据过长时提高最小缩放级别，避免像素宽度溢出
      int l;
      // Finds the smallest extra level l that keeps the pixel width at most 2147483. Example: 1e9
      // units at 100 units per pixel is 1e7 px, and l = 3 brings that down to 1e6.
      for (l = 0; dataLength / unitsPerPixel / Math.pow(CUBE_ROOT_OF_TEN, l) > 2147483.0d; l++) {
         ;
      }
      if (l > 0) {
         // Applying the raised floor goes through setZoomLevel, which recomputes the ticks again
         // at the new scale.
         minZoomLevel = zoomLevel + l;
         setZoomLevel(minZoomLevel);
      }
      panelWidth = (int) (dataLength / unitsPerPixel) + 2 * getLeftMargin();
      // tickLevel = int(log10(80 × unitsPerPixel) + 1). At 10 units per pixel, log10(800) + 1 ≈
      // 3.9 truncates to 3, giving a 1000-unit spacing that is 100 px wide.
      tickLevel = (int) (INV_LN10 * Math.log(MIN_TICK_PIXELS * unitsPerPixel) + 1);
      majorTickSpacing = (int) Math.pow(10, tickLevel);
      int canvasWidth = chartPane.getCanvas().getWidth();
      // In time-range mode, a major tick wider than a canvas over 300 px drops one power of ten.
      if (isTimeRangeEnabled() && majorTickSpacing / unitsPerPixel > canvasWidth && canvasWidth > 300) {
         majorTickSpacing /= 10;
         tickLevel--;
      }
      // Beyond four levels above the minimum precision, the spacing becomes 0.6 of the power of
      // ten, so 10000 turns into 6000.
      if (tickLevel > getMinPrecision() + 4) {
         majorTickSpacing *= 0.6;
      }
      // Minor ticks are a tenth of the major spacing. minorTickPixels is the major spacing in
      // pixels and majorTickPixels is ten times that: 1000 units at 10 units per pixel give 100
      // and 1000 px.
      minorTickSpacing = majorTickSpacing / 10;
      minorTickPixels = (int) (majorTickSpacing / unitsPerPixel);
      majorTickPixels = 10 * minorTickPixels;
   }

   protected void addLegendItem(String name, Color color, Box legendBox) {
      legendBox.add(Box.createHorizontalStrut(5));
      legendBox.add(new JLabel(new ColorSwatchIcon(color, Color.BLACK)));
      legendBox.add(Box.createHorizontalStrut(5));
      legendBox.add(new JLabel(name));
      legendBox.add(Box.createHorizontalStrut(5));
   }

   protected String formatPointValue(Point p) {
      return formatAt(toValue(p.x));
   }

   protected String formatAt(int time) {
      return formatLabel(time, 0);
   }

   protected String formatLabel(int time, int minLength) {
      String pointValue = null;
      // Negative times yield null.
      if (time >= 0) {
         if (usesRawLabels()) {
            // Raw labels show rounded thousands plus one: 2600 gives round(2.6) + 1 = 4.
            pointValue = formatInteger((int) (Math.round(time / THOUSAND) + 1));
         } else {
            pointValue = formatter.formatValueWithUnits(time, 2, minLength);
            DetailPanel detailPanel = dataModel.getDetailPanel();
            if (detailPanel != null) {
               String suffix = detailPanel.getSuffix(time);
               if (suffix != null) {
                  // Appends the detail panel's suffix in brackets when it supplies one.
                  pointValue += (" [" + suffix + "]");
               }
            }
         }
      }
      return pointValue;
   }

   protected String formatValuePadded(int time) {
      StringBuffer buffer = new StringBuffer();
      formatter.appendShortTime(buffer, time, 2);
      return buffer.toString();
   }

   protected String formatInteger(int value) {
      return String.valueOf(value);
   }

   protected void exportLegendItem(String name, Color color, PrintWriter out, File baseDir) {
      new ColorSwatchIcon(color, Color.BLACK).exportTo(out, baseDir);
      out.print(name);
      // Two HTML non-breaking spaces separate legend entries in the export.
      out.print("&nbsp;&nbsp;");
   }

   protected JButton createButton(ToolbarAction action) {
      AbstractButton jButton = (AbstractButton) action.createButton(false);
      return (JButton) ButtonWrapper.wrap(jButton);
   }

   protected Box createButtonBar() {
      Box box = Box.createHorizontalBox();
      // The glue pushes the buttons to the right end of the bar.
      box.add(Box.createHorizontalGlue());
      box.add(zoomInButton);
      box.add(zoomOutButton);
      box.add(Box.createHorizontalStrut(5));
      box.add(fitButton);
      return box;
   }

   public boolean supportsHover() {
      return true;
   }

   public void repaintChart() {
      chartPane.refresh();
   }
}
