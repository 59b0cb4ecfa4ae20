/*
 * Timeline canvas for the monitor history that draws a vertical line for each event time in each
 * EventScope. It boxes the event selected as current and marks the events under the mouse. Event
 * times are sorted sets from the LockingHistoryGraph behind the view. A time becomes a timeline
 * position by dividing by TIME_UNIT and subtracting the getInitialZoom offset, and
 * getPixelsPerUnit then scales it. Hovering sets selectedPosition and repaints narrow strips, a
 * click makes the hovered event current, and dragging an interval selects a time range. The hover,
 * paint, click and interval-clearing paths read the sets while holding the model's lock.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.scroll.ScrollPane;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ZoomListener;
import com.zendeno.frontend.d.b.charts.ChartBase;
import com.zendeno.frontend.d.b.charts.Interval;
import com.zendeno.frontend.d.b.charts.IntervalSelectionGraph;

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
import javax.swing.JScrollBar;

public class Navigator extends IntervalSelectionGraph
{
    // divisor that converts event times into timeline positions
    private static final long TIME_UNIT = 10000;
    /**
     * Vertical inset, in pixels, of event lines, boxes and arrows from the top and bottom edges.
     */
    private static final int MARGIN = 10;
    private static final Color CURRENT_EVENT_COLOR = new Color(0, 200, 0);
    private static final Color SELECTION_COLOR = new Color(0, 200, 0);
    /**
     * Arrow half width; repaint strips are 1 + 2*3 = 7 pixels wide, and a hover within 2*3 = 6
     * pixels of the current event counts as overlapping it.
     */
    private static final int MARKER_HALF_WIDTH = 3;
    private static final BasicStroke DASHED_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
            10, new float[]{2, 4}, 0);

    private HistoryGraphView2 view;
    /**
     * Timeline position of the event boxed as current, recorded while painting; -1 until first
     * painted.
     */
    private int currentPosition = -1;
    /**
     * Timeline position of the hover marker over events; -1 when there is none.
     */
    private int selectedPosition = -1;


    public Navigator(HistoryGraphView2 view)
    {
        super(view);
        this.view = view;
        ((FrontendFrame)view.getSession()).addChangeListener((ZoomListener)this);
        initComponents();
    }

    @Override public void refreshLayout()
    {
        super.refreshLayout();
        getChart().getViewport().refresh();
    }


    /**
     * Repaints the strip around the recorded current event and, when the model's selection is a
     * single time, the strip at that time's position.
     */
    public void computeScales()
    {
        if (currentPosition >= 0)
            adjustScroll(pixelToValue(currentPosition));
        LockingHistoryGraph model = getEventModel();
        long startTime = model.getSelectedStart();
        if (startTime == model.getSelectedEnd())
        {
            int position = timeToX(startTime, getInitialZoom());
            int x = pixelToValue(position);
            adjustScroll(x);
        }
    }

    /**
     * Repaints the 7-pixel strip centred on x.
     */
    private void adjustScroll(int x)
    {
        repaintDragRange(x, 0);
    }


    /**
     * A negative width widens the strip to the left: x 100 with width -6 repaints 13 pixels from
     * 91, while width 6 repaints 13 pixels from 97.
     */
    private void repaintDragRange(int x, int width)
    {
        int widthShift = width < 0 ? width : 0;
        width = Math.abs(width);
        getChart().getViewport().repaintArea(new Rectangle(x - MARKER_HALF_WIDTH + widthShift,
                0, 1 + MARKER_HALF_WIDTH * 2 + width, getPanelHeight()));
    }

    @Override public boolean isSelectable()
    {
        return true;
    }

    @Override protected ChartBase createSelectionLayer()
    {
        return null;
    }

    @Override protected int getVisibleCount()
    {
        return 0;
    }

    @Override protected int getTotalCount()
    {
        return 0;
    }

    @Override public void exportReport(PrintWriter out, File file)
    {
    }

    @Override protected Box createLegend()
    {
        // One entry per EventScope plus the current-event colour; the glue pushes the grey hint to
        // the right edge, with 15 pixels after it.
        Box box = Box.createHorizontalBox();
        for (EventScope scope : EventScope.values())
            addLegendItem(scope.getDisplayName(), scope.getColor(), box);
        addLegendItem("Currently displayed event", CURRENT_EVENT_COLOR, box);
        box.add(Box.createHorizontalGlue());
        StyledLabel label = new StyledLabel();
        StyledLabelBuilder.setStyledText(label, "{Click and drag to cumulate events:f:(128,128,128)}");
        box.add(label);
        box.add(Box.createHorizontalStrut(15));
        return box;
    }

    @Override protected int getMinLength()
    {
        return 0;
    }

    @Override protected int getMaxLength()
    {
        return getPanelWidth() + MARKER_HALF_WIDTH;
    }

    @Override protected boolean supportsZoom()
    {
        return ((FrontendFrame)getSession()).getSession2() != null;
    }

    /**
     * Puts "time: …" in the status message and appends ", n event(s)" when events lie under the
     * pointer. The count comes from the first of x, x-1 and x+1 that finds any.
     */
    @Override protected void updateHover(Point point)
    {
        String info = null;
        String position = getToolTipText(point);
        if (position != null)
            info = "time: " + position;
        int zoom = getInitialZoom();
        int x = point.x;
        int eventCount;
        synchronized (getEventModel().getLock())
        {
            // also look at the neighboring pixels so that thin event lines are easier to hit
            eventCount = selectEventsInRange(x, zoom);
            if (eventCount == 0)
                eventCount = selectEventsInRange(x - 1, zoom);
            if (eventCount == 0)
                eventCount = selectEventsInRange(x + 1, zoom);
        }
        // Nothing under the pointer, so the old hover marker is dropped and its strip repainted.
        if (eventCount == 0 && selectedPosition >= 0)
            selectEvent(-1);
        if (eventCount > 0 && info != null)
            info += ", " + eventCount + " event" + (eventCount > 1 ? "s" : "");
        ((FrontendFrame) getSession()).getStartupPage().setMessage(info);
    }


    /**
     * position is a timeline position, or -1 to clear. The old strip is repainted first; if it lay
     * within 6 pixels of a single current event, computeScales repaints that marker too. The new
     * strip widens by 6 towards such a marker: x 200 with the current event at 203 repaints 13
     * pixels from 197.
     */
    private void selectEvent(int position)
    {
        int oldPosition = selectedPosition;
        int x = pixelToValue(position);
        selectedPosition = position;
        LockingHistoryGraph model = getEventModel();
        long start = model.getSelectedStart();
        long end = model.getSelectedEnd();
        if (oldPosition >= 0)
        {
            int oldX = pixelToValue(oldPosition);
            adjustScroll(oldX);
            int newX = pixelToValue(timeToX(start, getInitialZoom()));
            int movement = newX - oldX;
            if (start == end && Math.abs(movement) < MARKER_HALF_WIDTH * 2)
                computeScales();
        }
        if (position >= 0)
        {
            int newX = pixelToValue(timeToX(start, getInitialZoom()));
            int movement = newX - x;
            // extend the repainted area towards an overlapping current event marker
            int width = start != end || Math.abs(movement) >= MARKER_HALF_WIDTH * 2 ? 0 :
                    (movement < 0 ? -1 : 1) * MARKER_HALF_WIDTH * 2;
            repaintDragRange(x, width);
        }
    }

    @Override protected void clearSelection()
    {
        super.clearSelection();
        // Clearing the selection also removes the hover marker.
        selectEvent(-1);
    }

    /**
     * Counts the events in one position's time window, start inclusive and end exclusive, and
     * moves the hover marker to the earliest one. If valueToPixel gives 5 and 6 at zoom 100, the
     * window runs from 1,050,000 up to 1,060,000. Callers hold the model's lock.
     */
    private int selectEventsInRange(int x, int zoom)
    {
        long start = toTime(valueToPixel(x), zoom);
        long end = toTime(valueToPixel(x + 1), zoom);
        SortedSet times = getEventModel().getTimes(EventScope.ALL).tailSet(start).headSet(end);
        int size = times.size();
        if (size > 0)
            selectEvent(timeToX((Long)times.first(), getInitialZoom()));
        return size;
    }

    private LockingHistoryGraph getEventModel()
    {
        // The history view's model must be a LockingHistoryGraph, or this cast fails.
        return (LockingHistoryGraph)view.getMonitorHistory().getModel();
    }

    @Override public int getInitialZoom()
    {
        // The zoom offset is the session view's time in seconds; positions are times divided by
        // TIME_UNIT minus this value.
        return ((FrontendFrame)getSession()).getSessionView().getTimeInSeconds();
    }

    /**
     * The order decides what lies on top: the selection backdrop, then the event lines with
     * current and hover marks under the lock, then intervals if a timeline exists, and finally the
     * superclass.
     */
    @Override protected void paintContent(Graphics2D g2, int firstVisible, int lastVisible)
    {
        int height = getPanelHeight();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        paintSelection(g2, firstVisible, lastVisible, height);
        synchronized (getEventModel().getLock())
        {
            drawGridLines(g2, firstVisible, lastVisible);
        }
        if (getIntervalGraph().getTimeline() != null)
            paintIntervals(g2, firstVisible, lastVisible, height);
        super.paintContent(g2, firstVisible, lastVisible);
    }

    private void drawGridLines(Graphics2D g2, int firstVisible, int lastVisible)
    {
        Color oldColor = g2.getColor();
        // Scopes paint in enum order, so a later scope's colour wins where lines share a pixel.
        for (EventScope scope : EventScope.values())
            paintEventKind(g2, firstVisible, lastVisible, scope);
        paintIntervalRects(g2, firstVisible, lastVisible);
        paintSelection(g2, firstVisible, lastVisible);
        g2.setColor(oldColor);
    }

    /**
     * The set is cut to the visible window [toTime(first), toTime(last + 1)) only where it reaches
     * outside it. Each empty check comes before first() or last(), which throw on an empty sorted
     * set.
     */
    private void paintEventKind(Graphics2D g2, int firstVisible, int lastVisible, EventScope scope)
    {
        SortedSet times = getEventModel().getTimes(scope);

        if (times.isEmpty())
            return;
        int zoom = getInitialZoom();
        long visibleStart = toTime(firstVisible, zoom);
        long visibleLimit = toTime(lastVisible + 1, zoom);
        if ((Long) times.first() < visibleStart)
            times = times.tailSet(visibleStart);
        if (times.isEmpty())
            return;
        if ((Long) times.last() > visibleLimit)
            times = times.headSet(visibleLimit);
        if (times.isEmpty())
            return;

        g2.setColor(scope.getColor());
        double scale = getPixelsPerUnit();
        int oldPosition = -1;
        for (Long time: (SortedSet<Long>)times)
        {
            int position = toPixel(time, zoom, scale);
            // several events can fall onto the same pixel, draw each line only once
            if (position != oldPosition)
            {
                g2.drawLine(position, MARGIN, position, getPanelHeight() - MARGIN);
                oldPosition = position;
            }
        }
    }

    private int toPixel(Long time, int zoom, double scale)
    {
        // Integer division drops sub-unit time first: 1,234,567 at zoom 100 and scale 0.5 gives
        // (123 - 100) / 0.5 = 46.
        return (int) ((time / TIME_UNIT - zoom) / scale);
    }

    private long toTime(int x, int zoom)
    {
        // Reverse of timeToX, without scaling: position 23 at zoom 100 gives 1,230,000.
        return (x + zoom) * TIME_UNIT;
    }

    private int timeToX(long time, int zoom)
    {
        // Position before pixel scaling: 1,234,567 at zoom 100 gives 23.
        return (int) (time / TIME_UNIT - zoom);
    }

    /**
     * Boxes the current event only for a single-time selection inside the visible window, and
     * records its position so later hover repaints include it.
     */
    private void paintIntervalRects(Graphics2D g2, int firstVisible, int lastVisible)
    {
        LockingHistoryGraph model = getEventModel();
        long startTime = model.getSelectedStart();
        if (startTime != model.getSelectedEnd())
            return;
        int zoom = getInitialZoom();
        long visibleStart = toTime(firstVisible, zoom);
        long visibleLimit = toTime(lastVisible + 1, zoom);
        if (startTime < visibleStart || startTime >= visibleLimit)
            return;
        int position = toPixel(startTime, zoom, getPixelsPerUnit());
        g2.setColor(CURRENT_EVENT_COLOR);
        g2.drawRect(position - 1, MARGIN - 1, 2, getPanelHeight() - MARGIN * 2 + 2);
        paintArrow(g2, position, MARGIN, -1);
        paintArrow(g2, position, getPanelHeight() - MARGIN, +1);
        currentPosition = timeToX(startTime, zoom);
    }

    private void paintArrow(Graphics2D g2, int x, int y, int factor)
    {
        // Filled triangle with its tip at (x, y) and its base 6 pixels away. Factor -1 puts the
        // base above, so the top arrow points down; +1 puts it below, so the bottom arrow points
        // up.
        Polygon polygon = new Polygon(
                new int[] {x - MARKER_HALF_WIDTH, x, x + MARKER_HALF_WIDTH},
                new int[] {y + factor * MARKER_HALF_WIDTH * 2, y, y + factor * MARKER_HALF_WIDTH * 2},
                3);
        g2.draw(polygon);
        g2.fill(polygon);
    }


    /**
     * Draws arrows at the hover position, plus a dashed line when any scope has an event between
     * selectedPosition and selectedPosition plus getPixelsPerUnit, rounded. The loop stops at the
     * first scope with events, so the line is drawn once.
     */
    private void paintSelection(Graphics2D g2, int firstVisible, int lastVisible)
    {
        if (selectedPosition < firstVisible || selectedPosition > lastVisible)
            return;
        int zoom = getInitialZoom();
        long start = toTime(selectedPosition, zoom);
        long end = toTime((int)Math.round(selectedPosition + getPixelsPerUnit()), zoom);
        g2.setColor(SELECTION_COLOR);
        int x = (int)(selectedPosition / getPixelsPerUnit());
        paintArrow(g2, x, MARGIN, -1);
        paintArrow(g2, x, getPanelHeight() - MARGIN, +1);
        EventScope[] scopes = EventScope.values();
        for (int i = scopes.length - 1; i >= 0; --i)
        {
            EventScope scope = scopes[i];
            int size = getEventModel().getTimes(scope).tailSet(start).headSet(end).size();
            if (size > 0)
            {
                g2.setColor(SELECTION_COLOR);
                g2.setStroke(DASHED_STROKE);
                g2.drawLine(x, MARGIN, x, getPanelHeight() - MARGIN);
                break;
            }
        }
    }


    public void scrollToTime(long time)
    {
        ScrollPane pane = getChart();
        JScrollBar scrollBar = pane.getHorizontalBar();
        // The time becomes a pixel plus 35, which the next line centres and clamps to the scroll
        // range: x 1000 in a 400-wide viewport gives 800, while x 100 gives 0.
        int x = (int)(timeToX(time, getInitialZoom()) / getPixelsPerUnit() + 35.0);
        // center the given time in the visible area
        scrollBar.setValue(Math.max(0, Math.min(x - pane.getViewport().getWidth() / 2, scrollBar.getMaximum() - scrollBar.getVisibleAmount())));
    }

    @Override protected void handleClick(MouseEvent event)
    {
        super.handleClick(event);
        // A set hover marker makes the earliest event in its window a single-time selection, after
        // any drawn interval is removed.
        if (selectedPosition >= 0)
        {
            synchronized (getEventModel().getLock())
            {
                SortedSet times = getEventModel().getTimes(EventScope.ALL);
                int zoom = getInitialZoom();
                long start = toTime(selectedPosition, zoom);
                long end = toTime((int)Math.round(selectedPosition + getPixelsPerUnit()), zoom);
                times = times.tailSet(start).headSet(end);
                if (times.size() > 0)
                {
                    long time = (Long)times.first();
                    createScrollPane();
                    getEventModel().selectRange(time, time);
                }
            }
        }
    }

    @Override public void addInterval(int left, int right)
    {
        super.addInterval(left, right);
        Interval interval = (Interval)getIntervals().get(0);
        // The ends of the first stored interval, turned into times, become the model's selected
        // range.
        getEventModel().selectRange(toTime(interval.getStart(), getInitialZoom()), toTime(interval.getEnd(), getInitialZoom()));
    }

    @Override public void clearIntervals()
    {
        synchronized (getEventModel().getLock())
        {
            List intervals = getIntervals();
            if (intervals.isEmpty())
                return;
            Interval interval = (Interval)intervals.get(0);
            // The times are read before super.clearIntervals discards the interval.
            long left = toTime(interval.getStart(), getInitialZoom());
            long right = toTime(interval.getEnd(), getInitialZoom());
            super.clearIntervals();
            LockingHistoryGraph model = getEventModel();
            // prefer an event of interest inside the cleared interval, then any event in it,
            // then the last event before it and finally the first event overall
            SortedSet times = model.getTimes(EventScope.INTEREST).tailSet(left).headSet(right + 1);
            // headSet(right + 1) makes the right end inclusive; 0 is kept only when the model
            // holds no events.
            long selectionEnd = 0;
            if (times.isEmpty())
                times = model.getTimes(EventScope.ALL).tailSet(left).headSet(right + 1);
            if (!times.isEmpty())
                selectionEnd = (Long)times.first();
            else
            {
                SortedSet allTimes = model.getTimes(EventScope.ALL).headSet(left);
                if (!allTimes.isEmpty())
                    selectionEnd = (Long)allTimes.last();
                else
                {
                    allTimes = model.getTimes(EventScope.ALL);
                    if (!allTimes.isEmpty())
                        selectionEnd = (Long)allTimes.first();
                }
            }
            model.selectRange(selectionEnd, selectionEnd);
            getIntervalGraph().getSelectAction().setEnabled(false);
        }
    }

    /**
     * Drops drawn intervals through the superclass, skipping this class's clearIntervals and its
     * fallback selection, then refreshes the chart; does nothing when there are no intervals.
     */
    public void createScrollPane()
    {
        if (!getIntervals().isEmpty())
        {
            super.clearIntervals();
            getChart().refresh();
        }
    }
}
