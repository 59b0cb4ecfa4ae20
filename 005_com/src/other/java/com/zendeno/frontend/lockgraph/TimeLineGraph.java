package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.scroll.ScrollPanel;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.AggregationListener;
import com.zendeno.frontend.chart.ChartMargins;
import com.zendeno.frontend.chart.Interval;
import com.zendeno.frontend.chart.IntervalSelectionChart;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.lockgraph.LockingHistoryGraph.Scope;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.SortedSet;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Timeline chart that draws each event of every Scope as a vertical line in that scope's color. A
 * single-instant selection is drawn as a green box with triangles, and the hovered column gets
 * triangles plus a dashed line when it holds events. Times map to pixels at 10000 time units per
 * pixel minus the start offset, which comes from the session panel. Hovering looks up events under
 * the cursor and updates the status label; a click, an added interval or a cleared interval all
 * select through LockingHistoryGraph.selectRange. Event sets are read under the graph's lock,
 * which both this chart and the graph use.
 */
public class TimeLineGraph extends IntervalSelectionChart<FrontendContext> {
  private static final int MARGIN = 10;
  private static final Color CURRENT_EVENT_COLOR = new Color(0, 200, 0);
  private static final Color SELECTION_COLOR = new Color(0, 200, 0);
  private static final int HIT_RADIUS = 3;
  /**
   * One-pixel line drawn 2 pixels on and 4 pixels off.
   */
  private static final BasicStroke DASHED_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2.0f, 4.0f }, 0.0f);
  private TelemetryView owner;
  /**
   * Model pixel of the current single-instant event, or -1. It is set as a side effect of
   * drawIntervals while painting.
   */
  private int currentEventPos = -1;
  /**
   * Model pixel of the hovered column that holds events, or -1 when none.
   */
  private int selectedPos = -1;
  
  public TimeLineGraph(TelemetryView owner) {
    super(owner);
    this.owner = owner;
    // Listens for aggregation updates only until the first display; onDisplayed removes the
    // listener.
    getCurrentModel().addListener((AggregationListener) this);
    initialize();
  }
  
  @Override
  public void onDisplayed() {
    super.onDisplayed();
    getCurrentModel().removeListener(this);
  }
  
  @Override
  public void resetZoom() {
    super.resetZoom();
    getScrollPanel().getViewport().repaintContent();
  }
  
  /**
   * Scrolls so that the current event and any single-instant selection are visible.
   */
  public void createScrollPanel() {
    if (currentEventPos >= 0) {
      describeAt(toScreenPixel(currentEventPos));
    }
    
    LockingHistoryGraph eventData = getEventData();
    long selectionStart = eventData.getSelectionStart();
    if (selectionStart == eventData.getSelectionEnd()) {
      int timeToPixel = timeToPixel(selectionStart, getStartOffset());
      describeAt(toScreenPixel(timeToPixel));
    }
  }

  private void describeAt(int screenXPos) {
    updateSelectionRect(screenXPos, 0);
  }

  /**
   * The rectangle is 2*3+1+|extra| wide and starts 3 px left of the x position, shifted left by a
   * negative extra. Example: x=100 with extra -6 spans 91..103, and with extra 6 it spans 97..109.
   */
  private void updateSelectionRect(int screenXPos, int extra) {
    int x = Math.min(extra, 0);
    int width = 2 * HIT_RADIUS + 1 + Math.abs(extra);
    Rectangle rect = new Rectangle(screenXPos -HIT_RADIUS + x, 0, 
        width, getViewHeight());
    getScrollPanel().getViewport().scrollToVisible(rect);
  }

  @Override
  public boolean isSelectable() {
    return true;
  }
  
  @Override
  protected ChartMargins createAxisRenderer() {
    return null;
  }

  @Override
  protected int getBarHeight() {
    return 0;
  }
  
  @Override
  protected int getMouseAdapter() {
    return 0;
  }
  
  /**
   * Export writes nothing.
   */
  @Override
  public void exportData(PrintWriter writer, File outputDir) {
    // empty
  }
  
  @Override
  protected JPanel createContentComponent() {
    // One legend entry per Scope in enum order, then the current-event entry; glue pushes the gray
    // hint label to the right.
    JPanel panel = createLayoutPanel();
    for (Scope scope : Scope.values()) {
      addLegendEntry(scope.getLabel(), scope.getColor(), panel);
    }
    addLegendEntry(MonitorMessages.getMessage("currently.displayed.event.label"), CURRENT_EVENT_COLOR, panel);
    panel.add(Box.createHorizontalGlue());
    StyledLabel label = new StyledLabel();
    StyledLabelBuilder.setStyledText(label, "{" + MonitorMessages.getMessage("click.and.drag.to.cumulate.label") + ":f:(128,128,128)}");
    panel.add(label, getLabelConstraints());
    
    return panel;
  }

  @Override
  protected int getLeftMargin() {
    return 0;
  }

  @Override
  protected boolean hasSessionConfig() {
    return getDataModel().getSessionConf() != null;
  }
  
  @Override
  protected void onCursorSet(Point pos) {
    String tooltipMsg = null;
    // formatAt can return null; then there is no tooltip, the event count is not appended, and the
    // status label receives null.
    String statusMsg = formatAt(pos);
    if (statusMsg != null) {
      tooltipMsg = FrontendMessages.getMessage("time.label") + " " + statusMsg;
    }
    
    int offset = getStartOffset();
    int x = pos.x;
    int numberOfSelectedEvents;
    // Tries the column under the cursor, then the one to its left, then the one to its right, and
    // stops at the first with events. This gives a one-pixel hit tolerance; each successful try
    // also moves the hover marker.
    synchronized (getEventData().getLock()) {
      numberOfSelectedEvents = selectEventsAt(x, offset);
      if (numberOfSelectedEvents == 0) {
        numberOfSelectedEvents = selectEventsAt(x - 1, offset);
      }
      if (numberOfSelectedEvents == 0) {
        numberOfSelectedEvents = selectEventsAt(x + 1, offset);
      }
    }
    
    // Removes the hover marker once the cursor is away from all events.
    if (numberOfSelectedEvents == 0 && selectedPos >= 0) {
      setSelection(-1);
    }
    
    if (numberOfSelectedEvents > 0 && tooltipMsg != null) {
      tooltipMsg += ", " + MonitorMessages.getMessage("0.events.label", numberOfSelectedEvents);
    }
    getDataModel().getStatusLabel().setLabelText(tooltipMsg);
  }
  
  /**
   * Stores the new hover pixel and scrolls the old and new marker areas into view. When the old
   * marker was within 6 px of a single-instant selection, the current event area is scrolled into
   * view again. When the new marker is within 6 px, its rectangle is widened by 6 px toward the
   * selection, e.g. a selection to the left gives extra -6.
   */
  private void setSelection(int newSelectedPos) {
    int oldSelectedPos = selectedPos;
    int newScreenXPos = toScreenPixel(newSelectedPos);
    selectedPos = newSelectedPos;
    
    LockingHistoryGraph eventData = getEventData();
    long selectionStart = eventData.getSelectionStart();
    long selectionEnd = eventData.getSelectionEnd();
    
    if (oldSelectedPos >= 0) {
      int oldScreenXPos = toScreenPixel(oldSelectedPos);
      describeAt(oldScreenXPos);
      
      int diff = toScreenPixel(timeToPixel(selectionStart, getStartOffset())) - oldScreenXPos;
      if (selectionStart == selectionEnd && Math.abs(diff) < HIT_RADIUS * 2) {
        createScrollPanel();
      }
    }
    
    if (newSelectedPos >= 0) {
      int diff = toScreenPixel(timeToPixel(selectionStart, getStartOffset())) - newScreenXPos;
      int extra = 0;
      if (selectionStart == selectionEnd && Math.abs(diff) < HIT_RADIUS * 2) {
        extra = 2 * HIT_RADIUS * (diff < 0 ? -1 : 1);
      }
      updateSelectionRect(newScreenXPos, extra);       
    }
  }
  
  @Override
  protected void clearSelection() {
    super.clearSelection();
    setSelection(-1);
  }

  /**
   * Turns column x into the half-open time range [from, to) of one unscaled pixel and counts the
   * ALL events in it. Example: offset 100 and model pixel 20 give 1,200,000 to 1,210,000. The
   * hover marker goes to the first event found.
   */
  private int selectEventsAt(int x, int offset) {
    long fromSeconds = pixelToTime(toModelPixel(x), offset);
    long toSeconds = pixelToTime(toModelPixel(x + 1), offset);
    SortedSet<Long> allEvents = getEventData().getEventsFor(Scope.ALL);
    allEvents = allEvents.tailSet(fromSeconds);
    allEvents = allEvents.headSet(toSeconds);
    
    int numberOfSelectedEvents = allEvents.size();
    if (numberOfSelectedEvents > 0) {
      setSelection(timeToPixel(allEvents.first(), getStartOffset()));
    }
    
    return numberOfSelectedEvents;
  }

  private LockingHistoryGraph getEventData() {
    return (LockingHistoryGraph) owner.getHost().getGraph();
  }
  
  @Override
  public int getStartOffset() {
    return getDataModel().getSessionPanel().getOffset();
  }
  
  @Override
  protected void paintContent(Graphics2D g, int xFrom, int xTo, List<Runnable> tooltipDrawerList) {
    // Order matters: selection bars first, event lines over them under the graph lock, markers
    // only when the whole view is selected, and the superclass content last.
    int viewHeight = getViewHeight();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    drawSelectionBars(g, xFrom, xTo, viewHeight);
    synchronized (getEventData().getLock()) {
      drawGrid(g, xFrom, xTo);
    }
    if (isEntireViewSelected()) {
      paintMarkers(g, xFrom, xTo, viewHeight);
    }
    super.paintContent(g, xFrom, xTo, tooltipDrawerList);
  }

  private void drawGrid(Graphics2D g, int xFrom, int xTo) {
    Color oldColor = g.getColor();
    
    Scope[] values = Scope.values();
    for (Scope category : values) {
      paintCategory(g, xFrom, xTo, category);
    }
    
    drawIntervals(g, xFrom, xTo);
    paintSelection(g, xFrom, xTo);
    
    g.setColor(oldColor);
  }

  /**
   * Trims the scope's sorted set to [fromTime, toTime) and returns early whenever the trimmed set
   * is empty. Events that fall on the same pixel are drawn once, through lastDrawn.
   */
  private void paintCategory(Graphics2D g, int xFrom, int xTo, Scope category) {
    SortedSet<Long> eventsFor = getEventData().getEventsFor(category);
    if (eventsFor.isEmpty()) {
      return;
    }
    
    int offset = getStartOffset();
    long fromTime = pixelToTime(xFrom, offset);
    long toTime = pixelToTime(xTo + 1, offset);
    if (eventsFor.first() < fromTime) {
      eventsFor = eventsFor.tailSet(fromTime);
    }
    if (eventsFor.isEmpty()) {
      return;
    }
    if (eventsFor.last() > toTime) {
      eventsFor = eventsFor.headSet(toTime);
    }
    if (eventsFor.isEmpty()) {
      return;
    }
    
    g.setColor(category.getColor());
    
    double scale = getScale();
    int lastDrawn = -1;
    for (Long current : eventsFor) {
      int x = timeToScaledPixel(current, offset, scale);
      if (x != lastDrawn) {
        g.drawLine(x, MARGIN, x, getViewHeight() - MARGIN);
        lastDrawn = x;
      }
    }
  }

  /**
   * Example: time 1,250,000, offset 100 and scale 2.0 give (125-100)/2 = 12. The division by 10000
   * truncates before scaling.
   */
  private int timeToScaledPixel(Long current, int offset, double scale) {
    return (int) ((current / 10000L - offset) / scale);
  }

  /**
   * Unscaled inverse of timeToPixel: pixel 25 at offset 100 gives 1,250,000.
   */
  private long pixelToTime(int x, int offset) {
    return (offset + x) * 10000L;
  }
  
  /**
   * Truncates toward zero: 1,259,999 at offset 100 gives 25.
   */
  private int timeToPixel(long time, int offset) {
    return (int) (time / 10000L - offset);
  }
  
  private void drawIntervals(Graphics2D g, int xFrom, int xTo) {
    LockingHistoryGraph eventData = getEventData();
    long selectionStart = eventData.getSelectionStart();
    
    // The current-event box is drawn only for a single-instant selection; a range selection draws
    // nothing here.
    if (selectionStart != eventData.getSelectionEnd()) {
      return;
    }
    
    int offset = getStartOffset();
    long fromTime = pixelToTime(xFrom, offset);
    long toTime = pixelToTime(xTo + 1, offset);
    if (selectionStart >= fromTime && selectionStart < toTime) {
      int x = timeToScaledPixel(selectionStart, offset, getScale());
      g.setColor(CURRENT_EVENT_COLOR );
      // Draws a 3-px-wide box around x that reaches one pixel past the margins at top and bottom.
      g.drawRect(x - 1, MARGIN - 1, 2, getViewHeight() - 2 * MARGIN + 2);
      paintTriangle(g, x, MARGIN, -1);
      paintTriangle(g, x, getViewHeight() - MARGIN, 1);
      // currentEventPos is updated only while the event lies in the painted range; otherwise it
      // keeps its old value.
      currentEventPos = timeToPixel(selectionStart, offset);
    }
  }

  /**
   * Filled triangle, 6 px wide and 6 px tall, with its tip at (x, y). Direction -1 puts the base
   * above the tip, and 1 puts it below.
   */
  private void paintTriangle(Graphics2D g, int x, int y, int direction) {
    Polygon poly = new Polygon(new int[] { x - 3, x, x + 3}, 
        new int[] { y + direction * 2 * 3, y, y + direction * 2 * 3}, 3);
    g.draw(poly);
    g.fill(poly);
  }

  private void paintSelection(Graphics2D g, int xFrom, int xTo) {
    if (selectedPos < xFrom || selectedPos > xTo) {
      return;
    }
    
    int offset = getStartOffset();
    long fromTime = pixelToTime(selectedPos, offset);
    // The hovered column covers one scale width, from selectedPos to selectedPos + scale rounded.
    long toTime = pixelToTime((int) Math.round(selectedPos + getScale()), offset);
    g.setColor(SELECTION_COLOR);
    
    int x = (int) (selectedPos / getScale());
    paintTriangle(g, x, MARGIN, -1);
    paintTriangle(g, x, getViewHeight() - MARGIN, 1);
    
    boolean hasEventsInRange = false;
    Scope[] values = Scope.values();
    // Scans the scopes from last to first and stops at the first with an event in the column; the
    // dashed line is drawn only if such an event exists.
    for (int i = values.length - 1; i >= 0; i--) {
      Scope scope = values[i];
      if (getEventData().getEventsFor(scope).tailSet(fromTime).headSet(toTime).size() > 0) {
        hasEventsInRange = true;
        break;
      }
    }
    if (hasEventsInRange) {
      g.setColor(SELECTION_COLOR);
      g.setStroke(DASHED_STROKE);
      g.drawLine(x, MARGIN, x, getViewHeight() - MARGIN);
    }
  }

  // centers the given time in the visible area
  public void scrollToTime(long time) {
    ScrollPanel scrollPanel = getScrollPanel();
    JScrollBar scrollBar = scrollPanel.getHorizontalBar();
    // Centers the time's screen pixel, clamped to [0, maximum - visible amount]. Example: pixel
    // 400, scale 2, inset 10 and viewport width 300 give 200+10-150 = 60.
    scrollBar.setValue(Math.max(0,
        Math.min((int) (timeToPixel(time, getStartOffset()) / getScale() + getLeftInset()) - scrollPanel.getViewport().getWidth() / 2,
            scrollBar.getMaximum() - scrollBar.getVisibleAmount())));
  }
  
  @Override
  protected void onMouseClicked(MouseEvent e) {
    super.onMouseClicked(e);
    
    // Without a hover marker a click does nothing beyond the superclass handling.
    if (selectedPos < 0) {
      return;
    }
    
    synchronized (getEventData().getLock()) {
      SortedSet<Long> allSet = getEventData().getEventsFor(Scope.ALL);
      int offset = getStartOffset();
      long fromTime = pixelToTime(selectedPos, offset);
      long toTime = pixelToTime((int) Math.round(selectedPos + getScale()), offset);
      SortedSet<Long> borderSet = allSet.tailSet(fromTime).headSet(toTime);
      if (borderSet.size() > 0) {
        long eventStart = borderSet.first();
        // Drops any dragged interval without firing a change before selecting the first event of
        // the hovered column as a single instant.
        clearSelection2();
        getEventData().selectRange(eventStart, eventStart);
      }
    }
  }
  
  @Override
  public void addInterval(int px1, int px2) {
    super.addInterval(px1, px2);
    // Takes the interval at index 0 of the list as the one just added and selects its time bounds.
    Interval interval = (Interval) getIntervals().get(0);
    getEventData().selectRange(pixelToTime(interval.getStart(), getStartOffset()), 
        pixelToTime(interval.getEnd(), getStartOffset()));
  }
  
  @Override
  public void clearIntervals(boolean fireChange) {
    // The bounds are read before the superclass clears the intervals. With no interval present,
    // nothing is cleared or selected.
    synchronized (getEventData().getLock()) {
      List<Interval> allIntervals = getIntervals();
      if (!allIntervals.isEmpty()) {
        Interval firstInterval = allIntervals.get(0);
        long fromTime = pixelToTime(firstInterval.getStart(), getStartOffset());
        long toTime = pixelToTime(firstInterval.getEnd(), getStartOffset());
        
        super.clearIntervals(fireChange);
        LockingHistoryGraph eventData = getEventData();
        // Fallback order: the first INTEREST event in [from, to], where headSet(to + 1) makes the
        // end inclusive; else the first ALL event in that range; else the last ALL event before
        // from; else the first ALL event at all; else 0. Example: range 1,000,000–1,100,000 with
        // ALL events at 950,000 and 1,200,000 and no interest event selects 950,000.
        SortedSet<Long> interestWithFromTo = 
            eventData.getEventsFor(LockingHistoryGraph.Scope.INTEREST).tailSet(fromTime).headSet(toTime + 1);
        long selectedTime = 0;
        if (interestWithFromTo.isEmpty()) {
          interestWithFromTo = eventData.getEventsFor(LockingHistoryGraph.Scope.ALL).tailSet(fromTime).headSet(toTime + 1);
        }
        if (!interestWithFromTo.isEmpty()) {
          selectedTime = interestWithFromTo.first();
        } else {
          SortedSet<Long> eventsBeforeLast = eventData.getEventsFor(LockingHistoryGraph.Scope.ALL).headSet(fromTime);
          if (!eventsBeforeLast.isEmpty()) {
            selectedTime = eventsBeforeLast.last();
          } else {
            SortedSet<Long> allEvents = eventData.getEventsFor(LockingHistoryGraph.Scope.ALL);
            if (!allEvents.isEmpty()) {
              selectedTime = allEvents.first();
            }
          }
        }
        eventData.selectRange(selectedTime, selectedTime);
        getController().getScratchLine().setEnabled(false);
      }
    }
  }
  
  /**
   * Clears intervals without firing a change, and refreshes the layout only when there were
   * intervals to clear.
   */
  public void clearSelection2() {
    if (!getIntervals().isEmpty()) {
      super.clearIntervals(false);
      getScrollPanel().refreshLayout();
    }
  }
}
