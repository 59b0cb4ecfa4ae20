/*
 * Canvas for timeline graphs that lets the user mark intervals by dragging across the viewport,
 * shows them as XOR-filled rectangles, and draws tick, minor grid and bookmark lines. A press
 * records the start x and scroll value, and the first drag event starts a drag. Scroll changes
 * during the drag shift the recorded x values, and release passes both ends through valueToPixel
 * to addInterval, which merges overlapping intervals. Stored intervals are divided by
 * getPixelsPerUnit when painted. With selection mode NONE, no drag listeners, button or rectangles
 * are added.
 */
package com.zendeno.frontend.d.b.charts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.welneria.framework.gui.scroll.HeaderModel;
import com.welneria.framework.gui.scroll.RowHeader;
import com.welneria.framework.gui.scroll.ScrollListener;
import com.welneria.framework.gui.scroll.ScrollPane;
import com.welneria.framework.gui.scroll.Viewport;
import com.zendeno.core.model.Bookmark;

public abstract class IntervalSelectionGraph
  extends TimelinePanel
{
  protected static final int STRUT_WIDTH = 5;
  
  /**
   * XOR mode paints drawn color ^ this color ^ existing pixel, and this color is (59, 0, 59).
   * Filling black over a white pixel gives 0 ^ 59 ^ 255 = 196 for red and blue and 255 for green,
   * so white shows as (196, 255, 196).
   */
  private static final Color dragColor = new Color(
    new Color(196, 255, 196).getRGB() ^ Color.WHITE.getRGB());
  /**
   * Same scheme for stored intervals: black drawn over white in XOR mode shows as (128, 255, 128).
   */
  private static final Color selectionColor = new Color(
    new Color(128, 255, 128).getRGB() ^ Color.WHITE.getRGB());
  
  private JLabel label;
  private JPanel panel;
  
  /**
   * Drag ends in viewport x pixels, both reset to 0 on release.
   */
  int dragStartX;
  int dragEndX;
  /**
   * Horizontal scroll value at the mouse press, updated as the view scrolls during a drag.
   */
  int scrollPosition;
  boolean dragging;
  /**
   * Holds Interval objects. getIntervals hands out this list itself, and setIntervals replaces it.
   */
  private List intervals = new ArrayList();
  private JButton selectAllButton;
  /**
   * One Line2D reused for every tick, grid and bookmark line drawn here, instead of a new object
   * per line.
   */
  private Line2D scratchLine = new Line2D.Double();
  
  protected IntervalSelectionGraph(AbstractGraphView context)
  {
    super(context);
  }
  
  protected abstract ChartBase createSelectionLayer();
  
  protected abstract int getVisibleCount();
  
  protected abstract int getTotalCount();
  
  protected void paintSelection(Graphics2D chart, int firstValue, int lastValue, int exportHeight)
  {
    boolean majorTicks = usesMajorScale();
    boolean labeledTicks = usesMajorAndMinor();
    // A negative value for either end skips the ticks.
    if (firstValue > -1 && lastValue > -1) {
      if (majorTicks || labeledTicks) {
        drawTicks(chart, firstValue, lastValue, labeledTicks, exportHeight);
      }
    }
  }
  
  protected void paintIntervals(Graphics2D chart, int firstValue, int lastValue, int exportHeight)
  {
    if (!isEntireView()) {
      return;
    }
    if (firstValue > -1 && lastValue > -1)
    {
      Object oldHint = chart.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      // Antialiasing is switched off for the bookmark lines, and the previous hint is restored
      // after the loop.
      chart.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      Iterator it = getIntervalGraph().getTimeline().getBookmarksBetween(firstValue, lastValue).iterator();
      double ppv = getPixelsPerUnit();
      while (it.hasNext())
      {
        Bookmark bookmark = (Bookmark) it.next();
        // A bookmark at timestamp 1200, with initial zoom 200 and getPixelsPerUnit 4, lands at x
        // (1200 - 200) / 4 = 250.
        int x = (int) ((bookmark.getTimestamp() - getInitialZoom()) / ppv);
        scratchLine.setLine(x, 0.0D, x, exportHeight);
        Color oldColor = chart.getColor();
        Stroke oldStroke = chart.getStroke();
        // Each bookmark uses its own color and stroke, and both are restored before the next one.
        chart.setColor(bookmark.getColor());
        chart.setStroke(bookmark.getStroke());
        chart.draw(scratchLine);
        chart.setColor(oldColor);
        chart.setStroke(oldStroke);
      }
      chart.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
    }
  }
  
  @Override
  protected void createComponents()
  {
    // createCorner adds this label to a panel, so it must exist before the superclass builds the
    // components.
    label = new JLabel();
    
    super.createComponents();
    if (isSelectionEnabled())
    {
      // The button is created only when selection is enabled, and createToolbar adds it only when
      // it exists.
      selectAllButton = createToolbarButton(getIntervalGraph().getSelectAction(), 
        DEFAULT_BUTTON_SIZE);
    }
  }
  
  @Override
  protected void attachListeners()
  {
    super.attachListeners();
    
    RowHeader rowHeader = getChart().getRowHeader();
    if (rowHeader != null) {
      // The row header gets the owner's secondary mouse listener even when selection is off.
      rowHeader.addMouseListener(getIntervalGraph().getSecondaryMouseListener());
    }
    if (isSelectionEnabled())
    {
      ScrollPane scrollPane = getChart();
      scrollPane.getViewport().createAutoScroller();
      scrollPane.addScrollListener(new ScrollListener()
      {
        @Override
        public void onScrollChanged(ScrollPane scrollPane)
        {
          // Scroll changes matter only during a drag, when the recorded x values must follow the
          // content.
          if (dragging) {
            adjustScroll(scrollPane.getHorizontalValue());
          }
        }
      });
      Viewport viewport = scrollPane.getViewport();
      viewport.addMouseMotionListener(new MouseMotionAdapter()
      {
        @Override
        public void mouseDragged(MouseEvent e)
        {
          int oldPosition;
          // The first drag event starts the drag: single-interval mode clears the old selection,
          // and the first repaint spans from the press point.
          if (!dragging)
          {
            oldPosition = dragStartX;
            resetSingleInterval(true);
            dragging = true;
          }
          else
          {
            oldPosition = dragEndX;
          }
          dragEndX = e.getX();
          
          // Only the strip between the previous and the new end is repainted.
          repaintDragRange(oldPosition, dragEndX);
        }
      });
      MouseAdapter dragMonitor = new MouseAdapter()
      {
        @Override
        public void mouseClicked(MouseEvent e)
        {
          handleClick(e);
        }
        
        @Override
        public void mousePressed(MouseEvent e)
        {
          // A press only records the start, and a drag begins on the first mouseDragged, so a
          // click without movement adds no interval.
          dragStartX = e.getX();
          scrollPosition = getChart().getHorizontalValue();
        }
        
        @Override
        public void mouseReleased(MouseEvent e)
        {
          if (dragging)
          {
            // Both ends go through valueToPixel before being stored.
            addInterval(valueToPixel(dragStartX), valueToPixel(dragEndX));
            dragStartX = (dragEndX = 0);
            dragging = false;
          }
        }
      };
      viewport.addMouseListener(dragMonitor);
    }
  }
  
  /**
   * Hook for clicks on the viewport while selection is enabled; it does nothing here.
   */
  protected void handleClick(MouseEvent e) {}
  
  private void resetSingleInterval(boolean refresh)
  {
    // Only single-interval mode keeps a single interval, so starting a new one there clears the
    // others.
    if (getSelectionMode() == SelectionMode.SINGLE_INTERVAL)
    {
      clearIntervals();
      if (refresh) {
        getChart().refresh();
      }
    }
  }
  
  public IntervalGraphBase getIntervalGraph()
  {
    return (IntervalGraphBase) super.getContext();
  }
  
  public void addInterval(int startX, int endX)
  {
    // Clears without refreshing, because the chart is refreshed once at the end.
    resetSingleInterval(false);
    Interval newInterval;
    // The ends are put in order: (80, 20) becomes an interval from 20 to 80.
    if (startX < endX) {
      newInterval = new Interval(startX, endX);
    } else {
      newInterval = new Interval(endX, startX);
    }
    // merge all overlapping intervals into the new one
    for (Iterator itor = intervals.iterator(); itor.hasNext();)
    {
      Interval mainInterval = (Interval) itor.next();
      if (newInterval.overlaps(mainInterval))
      {
        newInterval.merge(mainInterval);
        // Removing through the iterator keeps the loop valid while merged intervals are dropped.
        itor.remove();
      }
    }
    intervals.add(newInterval);
    
    getChart().refresh();
    // A stored interval now exists, so the clear-selection action is enabled.
    getIntervalGraph().getSelectAction().setEnabled(true);
  }
  
  private void adjustScroll(int scrollValue)
  {
    // Pressed at scroll 100 and now at 140, the delta of 40 moves both drag ends 40 pixels left so
    // they stay over the same content. The repaint is queued on the event thread with the updated
    // ends.
    int delta = scrollValue - scrollPosition;
    dragStartX -= delta;
    dragEndX -= delta;
    scrollPosition = scrollValue;
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        repaintDragRange(dragStartX, dragEndX);
      }
    });
  }
  
  private void repaintDragRange(int from, int to)
  {
    Viewport viewport = getChart().getViewport();
    // The rectangle is widened by one pixel on each side: a range from 30 to 10 gives x 9 and
    // width 22.
    viewport.repaintArea(new Rectangle(Math.min(from, to) - 1, 0, 
      Math.abs(to - from) + 2, viewport.getHeight()));
  }
  
  @Override
  protected HeaderModel createPainter()
  {
    return createSelectionLayer();
  }
  
  @Override
  protected JComponent createCorner(int horizontalPosition, int verticalPosition)
  {
    // One position gets the panel holding the label, two others get WhitePanel instances, and
    // every other position goes to the superclass.
    if ((horizontalPosition == 1) && (verticalPosition == 2))
    {
      this.panel = new JPanel(new BorderLayout());
      this.panel.setBackground(Color.WHITE);
      this.panel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 16));
      this.panel.add(this.label, "West");
      
      return this.panel;
    }
    if ((horizontalPosition == 3) && (verticalPosition == 2)) {
      return new WhitePanel(true, false, false, true);
    }
    if ((horizontalPosition == 1) && (verticalPosition == 4)) {
      return new WhitePanel(false, true, true, false);
    }
    return super.createCorner(horizontalPosition, verticalPosition);
  }
  
  protected void setLabelText(String labelText)
  {
    this.label.setText(labelText);
  }
  
  protected Line2D getScratchLine()
  {
    return this.scratchLine;
  }
  
  private void drawTicks(Graphics2D chart, int firstValue, int lastValue, boolean drawGridLabels, int exportHeight)
  {
    int tickInterval = getTickInterval();
    // A zero interval returns early, which also keeps the modulo below from dividing by zero.
    if (tickInterval == 0) {
      return;
    }
    // Rounds down to a multiple of the interval: a first value of 1234 with interval 500 gives
    // ticks at 1000, 1500 and so on up to the last value.
    int firstTick = firstValue - firstValue % tickInterval;
    for (int i = firstTick; i <= lastValue; i += tickInterval)
    {
      int x = (int) (i / getPixelsPerUnit());
      Color oldColor = chart.getColor();
      chart.setColor(MID_GRAY);
      scratchLine.setLine(x, 0.0D, x, exportHeight);
      chart.draw(scratchLine);
      if (drawGridLabels) {
        // Minor lines for the span after each major tick are measured from that tick's x.
        drawGridLines(chart, x, exportHeight);
      }
      // drawGridLines may switch the color to LIGHT_GRAY, so the original color is restored after
      // it.
      chart.setColor(oldColor);
    }
  }
  
  private void drawGridLines(Graphics2D chart, int xVal, int exportHeight)
  {
    int tickInterval = getTickInterval();
    int gridInterval = getMinorTickInterval();
    if (!usesMajorAndMinor() || (gridInterval == 0)) {
      return;
    }
    chart.setColor(LIGHT_GRAY);
    double ppv = getPixelsPerUnit();
    // Minor lines closer than 5 pixels apart are skipped: a minor interval of 100 at
    // getPixelsPerUnit 25 gives 4 pixels, so none are drawn.
    if (gridInterval / ppv < 5.0D) {
      return;
    }
    // Lines fall strictly between major ticks, starting one minor interval past xVal.
    for (int i = gridInterval; i < tickInterval; i += gridInterval)
    {
      int x = xVal + (int) (i / ppv);
      scratchLine.setLine(x, 0.0D, x, exportHeight);
      chart.draw(scratchLine);
    }
  }
  
  public void clearIntervals()
  {
    intervals.clear();
    getIntervalGraph().getSelectAction().setEnabled(false);
  }
  
  public JButton getSelectAllButton()
  {
    return selectAllButton;
  }
  
  public List getIntervals()
  {
    return intervals;
  }
  
  public void setIntervals(List newIntervals)
  {
    // The caller's list is stored as given, and the clear action is enabled only if that list has
    // entries.
    intervals = newIntervals;
    getIntervalGraph().getSelectAction().setEnabled(intervals.size() > 0);
  }
  
  public void selectUpToHere(int xOff)
  {
    // Adds a range from 0 to the converted position, only when that position is above 0.
    if (valueToPixel(xOff) > 0) {
      addInterval(0, valueToPixel(xOff));
    }
  }
  
  public void selectFromHere(int xOff)
  {
    int startX = valueToPixel(xOff);
    // The range runs to getLength and is added only when it is non-empty.
    int endX = getLength();
    if (startX < endX) {
      addInterval(startX, endX);
    }
  }
  
  private boolean isSelectionEnabled()
  {
    return getSelectionMode() != SelectionMode.NONE;
  }
  
  private SelectionMode getSelectionMode()
  {
    return getIntervalGraph().getSelectionMode();
  }
  
  @Override
  protected Box createToolbar()
  {
    Box settingsPanel = super.createToolbar();
    // Null when selection is off, and in that case the toolbar is returned unchanged.
    if (selectAllButton != null)
    {
      settingsPanel.add(Box.createHorizontalStrut(5));
      settingsPanel.add(selectAllButton);
    }
    
    return settingsPanel;
  }
  
  @Override
  protected void paintContent(Graphics2D chart, int firstValue, int lastValue)
  {
    if (isSelectionEnabled()) {
      // Interval rectangles are painted only when selection is enabled.
      paintIntervalRects(chart, firstValue, lastValue);
    }
  }
  
  private void paintIntervalRects(Graphics2D chart, int firstValue, int lastValue)
  {
    double ppv = getPixelsPerUnit();
    for (Iterator itor = intervals.iterator(); itor.hasNext();)
    {
      Interval interval = (Interval) itor.next();
      // Only intervals overlapping the visible range are drawn. Their ends are divided by
      // getPixelsPerUnit, so at 2.5 an interval from 500 to 750 covers x 200 to 300.
      if ((interval.getStart() <= lastValue) && (interval.getEnd() >= firstValue))
      {
        int startX = (int) (interval.getStart() / ppv);
        int endX = (int) (interval.getEnd() / ppv);
        
        chart.setColor(Color.BLACK);
        chart.setXORMode(selectionColor);
        chart.fillRect(startX, 0, endX - startX, getPanelHeight());
      }
    }
    // The drag in progress uses its own XOR color and is drawn from the smaller to the larger
    // converted end, so dragging leftward also fills correctly.
    if (dragging)
    {
      chart.setColor(Color.BLACK);
      chart.setXORMode(dragColor);
      int startX = (int) (valueToPixel(dragStartX) / ppv);
      int endX = (int) (valueToPixel(dragEndX) / ppv);
      chart.fillRect(Math.min(startX, endX), 0, 
        Math.abs(endX - startX), getPanelHeight());
    }
  }
  
  @Override
  public AbstractGraphView getContext()
  {
    return getIntervalGraph();
  }
}
