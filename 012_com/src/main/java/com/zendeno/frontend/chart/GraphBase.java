/*
 * Abstract base for charts with a vertical value axis. It derives a tick scale from the larger of
 * the maximum value and the data maximum, paints grid, data, bookmark markers and selected ranges,
 * and lets the user select horizontal ranges. Subclasses supply data and axis settings through the
 * abstract methods. setChartSize triggers recalcScale, whose tick fields the painting code and
 * AxisPainter both read. Selection, present only when the view is zoomable, goes press, drag,
 * release: the listeners track drag pixels and paint a temporary XOR band, and on release they
 * store the range in graph positions, merging ranges that overlap it.
 */
package com.zendeno.frontend.chart;

import com.nortatec.ContentView;
import com.nortatec.ScrollListener;
import com.nortatec.ScrollPanel;
import com.zendeno.frontend.GraphModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public abstract class GraphBase<F extends GraphModel> extends LabeledChart<F> {
  /**
   * One-decimal format used by formatValue when values are rescaled.
   */
  protected static final DecimalFormat valueFormat = new DecimalFormat("#0.0");
  private static final Color selectionColor;

  static {
    // Each green is stored XORed with white and used as the XOR alternation color with a black
    // paint, so the band shows in that green over white and painting the same area twice undoes
    // it.
    Color green = new Color(196, 255, 196);
    selectionColor = new Color(green.getRGB() ^ Color.WHITE.getRGB());
    Color green2 = new Color(128, 255, 128);
    // Darker green for committed ranges, built the same way as the drag selection color.
    rangeColor = new Color(green2.getRGB() ^ Color.WHITE.getRGB());
  }

  private static final Color rangeColor;
  /**
   * Power of ten worth one tick step; set by recalcScale.
   */
  private int unitScale;
  private int tickCount;
  private int pixelsPerTick;
  private double pixelsPerUnit;
  /**
   * Drag ends in viewport pixels, shifted by scrollBy when the view scrolls mid-drag.
   */
  private int dragStart;
  private int dragEnd;
  /**
   * Horizontal scroll value at the last press or scroll, the base for scroll deltas.
   */
  private int lastX;
  private boolean dragging;
  /**
   * Committed ranges in graph positions, not pixels; paintRanges divides by scale when drawing.
   */
  private List<LoadedClass> selectedRanges = new ArrayList<>();
  private JButton clearButton;

  public GraphBase(GraphView<F, ?> view) {
    super(view);
  }

  protected abstract boolean hasGrid();

  protected abstract boolean showTickLabels();

  protected abstract int getMaxValue();

  protected abstract int getDataMax();

  protected abstract String getUnit();

  protected abstract void paintData(Graphics2D g, int start, int end);

  public boolean isZoomable() {
    return true;
  }

  public void setChartSize(int width, int height) {
    super.setChartSize(width, height);
    recalcScale();
  }

  public boolean recalcScale() {
    int oldPixelsPerTick = pixelsPerTick;
    double oldPixelsPerUnit = pixelsPerUnit;

    int max = Math.max(getMaxValue(), getDataMax());
    unitScale = (int) Math.pow(10, (int) (INV_LN10 * Math.log(max)));
    // Counts whole ticks and adds one for any remainder, e.g. unitScale 1000 gives 5 ticks for max
    // 4500 and exactly 4 for max 4000.
    tickCount = max / unitScale + (max % unitScale == 0 ? 0 : 1);
    // Height minus the reserved axis height is split evenly; e.g. 533 - 33 = 500 over 5 ticks
    // gives 100 px per tick and 0.1 px per unit.
    pixelsPerTick = (getChartHeight() - AxisPainter.axisHeight) / tickCount;
    pixelsPerUnit = (1.0 * pixelsPerTick) / unitScale;

    // Repaints only when the scale changed; the return value tells the caller whether it did.
    if (pixelsPerTick != oldPixelsPerTick || pixelsPerUnit != oldPixelsPerUnit) {
      ScrollPanel chartComponent = getChartComponent();
      chartComponent.refreshAll();
      return true;
    }

    return false;
  }

  public void clearRanges() {
    selectedRanges.clear();
    ((TypedChart) getView()).getSupportHelper().setEnabled(false);
  }

  public JButton getClearButton() {
    return clearButton;
  }

  public List<LoadedClass> getRanges() {
    return selectedRanges;
  }


  public void setRanges(List<LoadedClass> ranges) {
    // Keeps the caller's list itself, and later addRange calls mutate it.
    this.selectedRanges = ranges;
    ((TypedChart) getView()).getSupportHelper().setEnabled(ranges.size() > 0);
  }

  public void selectUpTo(int x) {
    // Selects from position 0 up to the clicked position, or nothing if that position is not above
    // 0.
    if (positionOf(x) > 0) {
      addRange(0, positionOf(x));
    }
  }

  public void selectFrom(int x) {
    int pos = positionOf(x);
    int size = getExtent();
    // Nothing is selected when the click is at or past the extent.
    if (pos < size) {
      addRange(pos, size);
    }
  }

  protected int getUnitScale() {
    return unitScale;
  }

  protected int getTickCount() {
    return tickCount;
  }

  protected int getPixelsPerTick() {
    return pixelsPerTick;
  }

  protected double getPixelsPerUnit() {
    return pixelsPerUnit;
  }

  protected int toPixels(int value) {
    // Multiplies by unitScale; formatLabel uses it to label tick n with n * unitScale.
    return value * unitScale;
  }

  protected void initComponents() {
    super.initComponents();
    // The clear button exists only when selection is enabled; createToolbar checks it for null.
    if (isSelectionEnabled()) {
      clearButton = createToolButton(((TypedChart) getView()).getSupportHelper(), TOOL_BUTTON_SIZE);
    }
  }

  protected Box createToolbar() {
    Box toolbar = super.createToolbar();
    if (clearButton != null) {
      toolbar.add(Box.createHorizontalStrut(5));
      toolbar.add(clearButton);
    }
    return toolbar;
  }

  protected void addListeners() {
    super.addListeners();
    if (isSelectionEnabled()) {
      ScrollPanel scrollPanel = getChartComponent();
      scrollPanel.getViewport().createDragger();
      scrollPanel.addScrollListener(new ScrollListener() {
        public void scrollChanged(ScrollPanel scrollpanel) {
          // Scrolling during a drag moves the stored drag pixels so the band stays on the same
          // data.
          if (isDragging(GraphBase.this)) {
            scrollFromDrag(GraphBase.this, scrollpanel.getHorizontalValue());
          }
        }
      });
      ContentView contentPane = scrollPanel.getViewport();
      contentPane.addMouseMotionListener(new MouseMotionAdapter() {
        public void mouseDragged(MouseEvent e) {
          int dragBase;
          // The first drag event XORs from the press point; later ones XOR from the previous end,
          // so each event toggles only the strip between the old and new end and grows or shrinks
          // the band.
          if (!isDragging(GraphBase.this)) {
            setDragging(GraphBase.this, true);
            dragBase = getDragStart(GraphBase.this);
          } else {
            dragBase = getDragEnd(GraphBase.this);
          }
          setDragEnd(GraphBase.this, e.getX());
          paintDragSelection(GraphBase.this, dragBase, getDragEnd(GraphBase.this));
        }
      });
      contentPane.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          setDragStart(GraphBase.this, e.getX());
          // Records the press x and scroll offset so scrollBy can compute deltas from here.
          setLastX(GraphBase.this, getChartComponent().getHorizontalValue());
        }

        public void mouseReleased(MouseEvent e) {
          // A click without dragging adds no range; after a drag, the pixel ends become positions
          // and the drag state resets.
          if (isDragging(GraphBase.this)) {
            addDragRange(GraphBase.this, GraphBase.this.positionOf(getDragStart(GraphBase.this)),
                         GraphBase.this.positionOf(getDragEnd(GraphBase.this)));
            setDragStart(GraphBase.this, 0);
            setDragEnd(GraphBase.this, 0);
            setDragging(GraphBase.this, false);
          }
        }
      });
    }
  }

  private boolean isSelectionEnabled() {
    return ((TypedChart) getView()).isZoomable();
  }

  /**
   * Ends may come in either order and are normalized. Each existing range that overlaps the
   * growing new range is absorbed and removed, e.g. existing [10,20] and new [15,30] leave one
   * range [10,30].
   */
  private void addRange(int start, int end) {
    LoadedClass newRange;
    if (start < end) {
      newRange = new LoadedClass(start, end);
    } else {
      newRange = new LoadedClass(end, start);
    }

    // merge every overlapping range into the new one
    for (Iterator iterator = selectedRanges.iterator(); iterator.hasNext(); ) {
      LoadedClass range = (LoadedClass) iterator.next();
      if (newRange.overlaps(range)) {
        newRange.extendTo(range);
        iterator.remove();
      }
    }

    selectedRanges.add(newRange);
    ScrollPanel chartComponent = getChartComponent();
    chartComponent.refreshAll();
    ((TypedChart) getView()).getSupportHelper().setEnabled(true);
  }

  private void scrollBy(int offset) {
    // offset is the new scroll value; e.g. lastX 100 and offset 130 shift both drag ends 30 pixels
    // left as the content moves.
    int delta = offset - lastX;
    dragStart -= delta;
    dragEnd -= delta;
    lastX = offset;
    // The band repaint is deferred onto the event thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        paintDragSelection(GraphBase.this, getDragStart(GraphBase.this), getDragEnd(GraphBase.this));
      }
    });
  }

  private void paintSelectionXor(int start, int end) {
    // Swaps the ends so the fill width is never negative.
    if (end < start) {
      int i = start;
      start = end;
      end = i;
    }

    ContentView viewport = getChartComponent().getViewport();
    // Paints straight onto the viewport's graphics, outside the normal paint cycle.
    Graphics2D g = (Graphics2D) viewport.getGraphics();
    g.setColor(Color.black);
    g.setXORMode(selectionColor);
    g.fillRect(start, 0, end - start, viewport.getHeight());
  }

  /**
   * Ranges are painted last, so their XOR fill lies over grid, data and markers.
   */
  protected void paintChart(Graphics2D g, int start, int end) {
    paintGrid(g, g.getClipBounds().x, start, end);
    paintData(g, start, end);
    if (getView().getBookmarks() != null) {
      paintMarkers(g, start, end, getChartHeight());
    }
    if (isSelectionEnabled()) {
      paintRanges(g, start, end);
    }
  }

  protected void paintGrid(Graphics2D g, int clipStart, int start, int end) {
    int height = getChartHeight();
    paintGridLines(g, start, end, height);
    if (hasGrid()) {
      boolean paintNumbers = showTickLabels();
      int left = clipStart;
      int right = left + g.getClipBounds().width;
      Line2D line = getLine();
      for (int i = 1; i <= tickCount; i++) {
        // Tick i sits i * pixelsPerTick above the bottom; lines span only the clip width.
        int y = height - i * pixelsPerTick;
        Color oldColor = g.getColor();
        g.setColor(AXIS_COLOR);
        line.setLine(left, y, right, y);
        g.draw(line);
        g.setColor(oldColor);
        if (paintNumbers) {
          paintGridLines2(g, left, right, y);
        }
      }
    }
  }

  /**
   * Draws four light lines that split each tick interval into fifths below the major line, e.g.
   * 100 px per tick gives lines at y+20, 40, 60, 80; skipped under 10 px per tick.
   */
  protected void paintGridLines2(Graphics2D g, int left, int right, int y) {
    if (pixelsPerTick < 10) {
      return;
    }
    float fraction = ((float) pixelsPerTick) / 5;
    Line2D line = getLine();
    for (int i = 1; i < 5; i++) {
      int minorY = (int) (y + fraction * i);
      Color oldColor = g.getColor();
      g.setColor(LIGHT_GRAY);
      line.setLine(left, minorY, right, minorY);
      g.draw(line);
      g.setColor(oldColor);
    }
  }

  private void paintRanges(Graphics2D g, int start, int end) {
    for (Iterator iterator = selectedRanges.iterator(); iterator.hasNext(); ) {
      LoadedClass range = (LoadedClass) iterator.next();
      // Ranges outside the painted span are skipped; positions are divided by scale to get pixels.
      if (range.getStart() <= end && range.getEnd() >= start) {
        double scale = getScale();
        int startPixel = (int) (range.getStart() / scale);
        int endPixel = (int) (range.getEnd() / scale);

        g.setColor(Color.black);
        g.setXORMode(rangeColor);
        g.fillRect(startPixel, 0, endPixel - startPixel, getChartHeight());
      }
    }
  }

  protected ChartComponent createCellRenderer() {
    return new AxisPainter(this);
  }

  /**
   * Measures the top tick's label, then adds 4 px and the axis width; the graphics is disposed in
   * finally.
   */
  protected int computeLabelWidth() {
    Graphics g = getGraphics();
    try {
      Rectangle2D bounds = g.getFontMetrics().getStringBounds(formatLabel(tickCount), g);
      return (int) bounds.getWidth() + 4 + AxisPainter.axisWidth;
    } finally {
      g.dispose();
    }
  }

  protected String formatLabel(int value) {
    StringBuffer result = new StringBuffer();
    result.append(formatNumber(toPixels(value), true));
    result.append(' ');
    String unit = getUnit();
    if (unit != null) {
      result.append(unit);
    }
    return result.toString();
  }

  public String formatValue(int value) {
    StringBuffer result = new StringBuffer();

    int explodedValue = toPixels(1);
    int scaleValue = getUnitScale();
    // toPixels(1) equals unitScale unless a subclass overrides toPixels; otherwise the value is
    // rescaled by their ratio and shown with one decimal.
    if (explodedValue == scaleValue) {
      result.append(formatNumber(value, false));
    } else {
      result.append(valueFormat.format((double) value * 1 * explodedValue/scaleValue));
    }
    String unit = getUnit();
    if (unit.length() > 0) {
      result.append(' ');
      result.append(unit);
    }
    return result.toString();
  }

  protected int yForValue(int value) {
    return getChartHeight() - (int) (pixelsPerUnit * value);
  }

  protected void updateTooltip(Point p) {
    String value = null;
    String xLabel = getLabelText(p);
    // Converts the mouse height above the bottom back into a value; the status text is set only
    // inside 0 up to tickCount * unitScale, and cleared otherwise.
    int valuePosition = (int) ((getChartHeight() - p.y) * 1.0f / pixelsPerUnit);
    if ((xLabel != null) && (valuePosition >= 0) && (valuePosition < (tickCount * unitScale))) {
      value = (isNumberAxis() ? "number: " : "time: ") + xLabel + " /  " + "y-axis: " + formatNumber(valuePosition, false);
    }
    getOwner().getStatusLabel().setText(value);
  }

  protected String formatNumber(int number, boolean idPossible) {
    return String.valueOf(number);
  }

  // accessors used by the anonymous listeners above
  static boolean isDragging(GraphBase graphbase) {
    return graphbase.dragging;
  }

  static void scrollFromDrag(GraphBase graphbase, int i) {
    graphbase.scrollBy(i);
  }

  static boolean setDragging(GraphBase graphbase, boolean b) {
    return graphbase.dragging = b;
  }

  static int getDragStart(GraphBase graphbase) {
    return graphbase.dragStart;
  }

  static int getDragEnd(GraphBase graphbase) {
    return graphbase.dragEnd;
  }

  static int setDragEnd(GraphBase graphbase, int i) {
    return graphbase.dragEnd = i;
  }

  static void paintDragSelection(GraphBase graphbase, int i, int j) {
    graphbase.paintSelectionXor(i, j);
  }

  static int setDragStart(GraphBase graphbase, int i) {
    return graphbase.dragStart = i;
  }

  static int setLastX(GraphBase graphbase, int i) {
    return graphbase.lastX = i;
  }

  static void addDragRange(GraphBase graphbase, int i, int j) {
    graphbase.addRange(i, j);
  }
}
