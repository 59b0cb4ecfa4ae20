/*
 * Draws the locking history as a strip of vertical lines, one per distinct pixel for each event
 * scope, plus a boxed marker for the single displayed event and a dashed marker for the event
 * under the mouse. Raw times become timeline units by dividing by TIME_UNIT and subtracting the
 * origin, which is the main panel's seconds value; toX stops there, while toPixel also divides by
 * units per pixel. Hovering records the nearest event in dragPixel, a click then selects that
 * event, dragging out an interval selects a time range, and clearing the interval jumps to one
 * event. Reads of the event sets during painting, hovering, clicking and clearing hold the graph
 * view's lock.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.scroll.ScrollPanel;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.SnapshotListener;
import com.zendeno.frontend.chart.selection.AbstractRangeSelectionView;
import com.zendeno.frontend.chart.selection.AbstractRulerRenderer;
import com.zendeno.frontend.chart.selection.SizeRange;
import com.zendeno.frontend.locking.LockingHistoryGraphView.EventScope;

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

public class EventTimeline extends AbstractRangeSelectionView<SessionFrame> {
    /**
     * Divisor from raw event times to timeline units; HistoryView divides elapsed time by the same
     * 10000.
     */
    private static final long TIME_UNIT = 10000L;
    private static final int MARGIN = 10;
    private static final Color CURRENT_EVENT_COLOR = new Color(0, 200, 0);
    private static final Color SELECTION_COLOR = new Color(0, 200, 0);
    private static final int HANDLE_SIZE = 3;
    /**
     * Dashes are 2 pixels drawn and 4 pixels skipped.
     */
    private static final BasicStroke DASHED_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[]{2, 4}, 0.0f);

    private HistoryView view;
    /**
     * Unit offset from the origin of the last painted current-event marker; -1 means none has been
     * painted yet.
     */
    private int lastEventX = -1;
    /**
     * Unit offset of the event found under the mouse, or -1 when there is none; it drives the
     * dashed marker and click selection.
     */
    private int dragPixel = -1;

    public EventTimeline(HistoryView view) {
        super(view);
        this.view = view;
        SessionFrame frame = (SessionFrame) view.getFrame();
        // The frame is given this timeline as a snapshot listener, which relies on the cast
        // succeeding.
        frame.addSnapshotListener((SnapshotListener) this);
        initLayout();
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();
        getChartPane().getViewport().revalidate();
    }

    public void refreshMarkers() {
        // Both marker areas are brought into view: the last painted event position, and the
        // current selection when it is a single point.
        if (lastEventX >= 0) {
            repaintMarkerAt(toScreenX(lastEventX));
        }
        LockingHistoryGraphView historyView = getHistory();
        long selectedTime = historyView.getSelectedTime();
        // selectedTime equal to selectionEnd means a single event is selected rather than a range.
        if (selectedTime == historyView.getSelectionEnd().longValue()) {
            int x = toX(selectedTime, getOriginValue());
            repaintMarkerAt(toScreenX(x));
        }
    }

    private void repaintMarkerAt(int screenX) {
        repaintDragRange(screenX, 0);
    }

    private void repaintDragRange(int screenX, int dragOffset) {
        int x0 = dragOffset < 0 ? dragOffset : 0;
        int x1 = Math.abs(dragOffset);
        // Asks the viewport to show a strip HANDLE_SIZE pixels on each side of screenX, extended
        // by dragOffset; for example, screenX 100 with offset 0 gives x 97 and width 7, and an
        // offset of -6 gives x 91 and width 13.
        getChartPane().getViewport().scrollRectToVisible(new Rectangle(screenX - HANDLE_SIZE + x0, 0,
                2 * HANDLE_SIZE + 1 + x1, getPanelHeight()));
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    protected AbstractRulerRenderer createAxis() {
        // No axis, label height or minimum width is used, so the whole panel is available to the
        // event strip.
        return null;
    }

    @Override
    protected int getLabelHeight() {
        return 0;
    }

    @Override
    protected int getMinimumWidth() {
        return 0;
    }

    @Override
    public void export(PrintWriter out, File csvFile) {
    }

    @Override
    protected Box createLegend() {
        Box box = Box.createHorizontalBox();
        EventScope[] values = EventScope.values();
        for (EventScope value : values) {
            // One legend entry per scope in declaration order, followed by the color of the
            // current-event marker.
            addLegendItem(value.getDescription(), value.getColor(), box);
        }
        addLegendItem("Currently displayed event", CURRENT_EVENT_COLOR, box);
        box.add(Box.createHorizontalGlue());
        StyledLabel styledLabel = new StyledLabel();
        StyledLabelBuilder.setStyledText(styledLabel, "{Click and drag to cumulate events:f:(128,128,128)}");
        box.add(styledLabel);
        box.add(Box.createHorizontalStrut(15));
        return box;
    }

    @Override
    protected int getRightMargin() {
        return 0;
    }

    @Override
    protected int getContentWidth() {
        // Content width is the minimum precision plus 3.
        return getMinPrecision() + 3;
    }

    @Override
    protected boolean hasSessionConf() {
        return getTypedModel().getSessionConf() != null;
    }

    @Override
    protected void updateTooltip(Point mouseLocation) {
        String tooltip = null;
        // The result goes to the status bar rather than a tooltip; it stays null when the pointer
        // has no time value.
        String timeAxisValue = formatPointValue(mouseLocation);
        if (timeAxisValue != null) {
            tooltip = "time: " + timeAxisValue;
        }
        int scale = getOriginValue();
        int x = mouseLocation.x;
        int count;
        // The pixel under the pointer is checked first, then the pixel to its left, then the one
        // to its right, which gives a one-pixel tolerance; every call that finds events also moves
        // dragPixel.
        synchronized (getHistory().getLock()) {
            count = countEventsAt(x, scale);
            if (count == 0) {
                count = countEventsAt(x - 1, scale);
            }
            if (count == 0) {
                count = countEventsAt(x + 1, scale);
            }
        }
        // No event nearby, so the dashed marker is cleared.
        if (count == 0 && dragPixel >= 0) {
            setDragPixel(-1);
        }
        if (count > 0 && tooltip != null) {
            // For example "time: t, 3 events", or "1 event" for a single match.
            tooltip += ", " + count + " event" + (count > 1 ? "s" : "");
        }
        getTypedModel().getStatusBar().setStatusText(tooltip);
    }

    /**
     * Updates dragPixel and brings the old and new marker areas into view; when the drag marker is
     * within 2*HANDLE_SIZE pixels of a single-event marker, the area is widened toward that
     * marker, so a gap of -4 gives an offset of -6.
     */
    private void setDragPixel(int xPixel) {
        int oldPixel = dragPixel;
        int screenX = toScreenX(xPixel);
        dragPixel = xPixel;

        LockingHistoryGraphView historyView = getHistory();
        long selectedTime = historyView.getSelectedTime();
        long selectionEnd = historyView.getSelectionEnd();

        if (oldPixel >= 0) {
            int oldScreenX = toScreenX(oldPixel);
            repaintMarkerAt(oldScreenX);
            int screenX1 = toScreenX(toX(selectedTime, getOriginValue())) - oldScreenX;
            if (selectedTime == selectionEnd && Math.abs(screenX1) < 2 * HANDLE_SIZE) {
                // event marker overlaps the drag marker, we need to repaint it
                refreshMarkers();
            }
        }
        if (xPixel >= 0) {
            int screenX1 = toScreenX(toX(selectedTime, getOriginValue())) - screenX;
            int dragOffset = 0;
            if (selectedTime == selectionEnd && Math.abs(screenX1) < 2 * HANDLE_SIZE) {
                // widen the repaint area towards the event marker so that both markers are covered
                dragOffset = (screenX1 < 0 ? -1 : 1) * 2 * HANDLE_SIZE;
            }
            repaintDragRange(screenX, dragOffset);
        }
    }

    @Override
    protected void clearDrag() {
        super.clearDrag();
        setDragPixel(-1);
    }

    private int countEventsAt(int x, int scale) {
        // Pixel x covers the half-open raw time range [minValue, maxValue), which tailSet and
        // headSet select from the sorted ALL set.
        long minValue = toTime(toValue(x), scale);
        long maxValue = toTime(toValue(x + 1), scale);
        SortedSet<Long> events = getHistory().getEventsFor(EventScope.ALL).tailSet(minValue).headSet(maxValue);
        int count = events.size();
        if (count > 0) {
            // Finding events also moves the hover marker to the first of them.
            setDragPixel(toX(events.first(), getOriginValue()));
        }
        return count;
    }

    private LockingHistoryGraphView getHistory() {
        LockingHistoryMonitor historyMonitor = view.getParentView();
        // The parent monitor's view is cast to the history graph view, which holds the event sets
        // and the selection.
        return (LockingHistoryGraphView) historyMonitor.getView();
    }

    @Override
    public int getOriginValue() {
        // The origin is the main panel's seconds value, in the same units as time divided by
        // TIME_UNIT.
        return getTypedModel().getMainPanel().getSeconds();
    }

    @Override
    protected void paintContent(Graphics2D g, int rangeStart, int rangeEnd, List<Runnable> labels) {
        int panelHeight = getPanelHeight();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The selection is painted first so that event lines overlay it, and the superclass
        // content is painted last, on top.
        paintSelection(g, rangeStart, rangeEnd, panelHeight);

        LockingHistoryGraphView historyView = getHistory();
        synchronized (historyView.getLock()) {
            paintEvents(g, rangeStart, rangeEnd);
        }
        // The inherited markers are painted only when the whole view range is shown.
        if (hasEntireViewRange()) {
            paintMarkers(g, rangeStart, rangeEnd, panelHeight);
        }
        super.paintContent(g, rangeStart, rangeEnd, labels);
    }

    private void paintEvents(Graphics2D g, int rangeStart, int rangeEnd) {
        Color initialColor = g.getColor();
        EventScope[] eventScopes = EventScope.values();
        for (EventScope type : eventScopes) {
            paintEventType(g, rangeStart, rangeEnd, type);
        }
        paintCurrentEvent(g, rangeStart, rangeEnd);
        paintDragSelection(g, rangeStart, rangeEnd);
        // The caller's color is restored after the per-scope colors; the stroke set by
        // paintDragSelection is not part of this.
        g.setColor(initialColor);
    }

    private void paintEventType(Graphics2D g, int rangeStart, int rangeEnd, EventScope type) {
        SortedSet<Long> events = getHistory().getEventsFor(type);
        if (events.isEmpty()) {
            return;
        }
        int scale = getOriginValue();
        // The painted range is converted to raw time, and the set is trimmed from each end only
        // when needed, with an emptiness check after each step.
        long minValue = toTime(rangeStart, scale);
        long maxValue = toTime(rangeEnd + 1, scale);
        if (events.first() < minValue) {
            events = events.tailSet(minValue);
        }
        if (events.isEmpty()) {
            return;
        }
        if (events.last() > maxValue) {
            events = events.headSet(maxValue);
        }
        if (events.isEmpty()) {
            return;
        }
        g.setColor(type.getColor());
        double unitsPerPixel = getUnitsPerPixel();
        // The set is sorted, so events that map to the same pixel are adjacent; lastX keeps each
        // such pixel to one line.
        int lastX = -1;
        for (Long time : events) {
            int x = toPixel(time, scale, unitsPerPixel);
            if (x != lastX) {
                g.drawLine(x, MARGIN, x, getPanelHeight() - MARGIN);
                lastX = x;
            }
        }
    }

    private int toPixel(Long time, int scale, double unitsPerPixel) {
        // Example: time 1,234,567 / 10000 = 123, minus scale 100 = 23, divided by 2.0 units per
        // pixel gives 11.5, which truncates to 11.
        return (int) ((time / TIME_UNIT - scale) / unitsPerPixel);
    }

    private long toTime(int rangeStart, int scale) {
        // Inverse of the unit conversion, without pixel scaling; for example, 23 with scale 100
        // gives 1,230,000, so events up to 1,239,999 fall in that unit.
        return (rangeStart + scale) * TIME_UNIT;
    }

    private int toX(long time, int scale) {
        // Unit offset from the origin, without dividing by units per pixel.
        return (int) (time / TIME_UNIT - scale);
    }

    private void paintCurrentEvent(Graphics2D g, int rangeStart, int rangeEnd) {
        LockingHistoryGraphView historyView = getHistory();
        long selectedTime = historyView.getSelectedTime();
        // Only a single-event selection gets the current-event marker.
        if (selectedTime != historyView.getSelectionEnd()) {
            return;
        }
        int scale = getOriginValue();
        long minValue = toTime(rangeStart, scale);
        long maxValue = toTime(rangeEnd + 1, scale);
        if (selectedTime >= minValue && selectedTime < maxValue) {
            int x = toPixel(selectedTime, scale, getUnitsPerPixel());
            g.setColor(CURRENT_EVENT_COLOR);
            // A 3-pixel-wide box outlines the event line, with a filled triangle at each end.
            g.drawRect(x - 1, MARGIN - 1, 2, getPanelHeight() - 2 * MARGIN + 2);
            paintMarker(g, x, MARGIN, -1);
            paintMarker(g, x, getPanelHeight() - MARGIN, 1);
            // Stored in units so that refreshMarkers can find this marker's area again.
            lastEventX = toX(selectedTime, scale);
        }
    }

    private void paintMarker(Graphics2D g, int x, int y, int direction) {
        // Triangle with its apex at (x, y) and its base 2*HANDLE_SIZE away in the given direction;
        // -1 at the top and 1 at the bottom make both point into the strip.
        Polygon polygon = new Polygon(new int[]{x - HANDLE_SIZE, x, x + HANDLE_SIZE},
                new int[]{y + direction * 2 * HANDLE_SIZE, y, y + direction * 2 * HANDLE_SIZE}, 3);
        g.draw(polygon);
        g.fill(polygon);
    }

    private void paintDragSelection(Graphics2D g, int rangeStart, int rangeEnd) {
        // Only paint when the drag position lies within the painted range
        if (dragPixel < rangeStart || dragPixel > rangeEnd) {
            return;
        }
        int scale = getOriginValue();
        long minValue = toTime(dragPixel, scale);
        // The upper bound covers one pixel's worth of units, rounded; for example, dragPixel 40
        // with 2.5 units per pixel ends at 43.
        long maxValue = toTime((int) Math.round(dragPixel + getUnitsPerPixel()), scale);

        g.setColor(SELECTION_COLOR);
        // dragPixel is in units, so dividing by units per pixel gives the pixel.
        int x = (int) (dragPixel / getUnitsPerPixel());
        paintMarker(g, x, MARGIN, -1);
        paintMarker(g, x, getPanelHeight() - MARGIN, 1);
        int count = 0;
        EventScope[] eventScopes = EventScope.values();
        // Scopes are checked in reverse order with a running count; the first scope with events in
        // the range draws one dashed line and ends the loop.
        for (int i = eventScopes.length - 1; i >= 0; i--) {
            EventScope eventScope = eventScopes[i];
            SortedSet<Long> events = getHistory().getEventsFor(eventScope).tailSet(minValue).headSet(maxValue);
            count += events.size();

            if (count > 0) {
                g.setColor(SELECTION_COLOR);
                g.setStroke(DASHED_STROKE);
                g.drawLine(x, MARGIN, x, getPanelHeight() - MARGIN);
                break;
            }
        }
    }

    public void scrollTo(long time) {
        ScrollPanel chartPane = getChartPane();
        JScrollBar horizontalBar = chartPane.getHorizontalBar();
        // Centres the time in the viewport and clamps to the scrollbar's range; for example, pixel
        // 800 in a 600-wide viewport gives 500, which becomes 400 when the maximum minus the
        // visible amount is 400.
        int x = (int) (toX(time, getOriginValue()) / getUnitsPerPixel() + getLeftMargin());
        int scrollPosition = x - chartPane.getViewport().getWidth() / 2;
        horizontalBar.setValue(Math.max(0, Math.min(scrollPosition, horizontalBar.getMaximum() - horizontalBar.getVisibleAmount())));
    }

    @Override
    protected void onIntervalClicked(MouseEvent e) {
        super.onIntervalClicked(e);

        // A click selects an event only when hovering has already found one.
        if (dragPixel < 0) {
            return;
        }
        synchronized (getHistory().getLock()) {
            SortedSet<Long> allEvents = getHistory().getEventsFor(EventScope.ALL);
            int scale = getOriginValue();
            long minValue = toTime(dragPixel, scale);
            long maxValue = toTime((int) Math.round(dragPixel + getUnitsPerPixel()), scale);
            SortedSet<Long> events = allEvents.tailSet(minValue).headSet(maxValue);
            if (events.size() > 0) {
                long first = events.first();
                clearRangeSelection();
                // Any interval is cleared first, then the first event in the hovered pixel becomes
                // a single-point selection.
                getHistory().selectRange(first, first);
            }
        }
    }

    @Override
    public void addInterval(int from, int to) {
        super.addInterval(from, to);
        // Only the first interval is read, and its bounds are turned into raw times for the graph
        // selection.
        SizeRange interval = (SizeRange) getIntervals().get(0);
        getHistory().selectRange(toTime(interval.getStart(), getOriginValue()), toTime(interval.getEnd(), getOriginValue()));
    }

    @Override
    public void clearIntervals() {
        synchronized (getHistory().getLock()) {
            List intervals = getIntervals();
            // With no interval there is nothing to clear, and the event selection is left as it
            // is.
            if (intervals.isEmpty()) {
                return;
            }
            SizeRange interval = (SizeRange) intervals.get(0);

            // Time range of the selected interval
            long startLabel = toTime(interval.getStart(), getOriginValue());
            long endLabel = toTime(interval.getEnd(), getOriginValue());

            // Call parent method that removes the selection
            super.clearIntervals();

            // Move to the first event of interest in the interval, or else to its first event
            LockingHistoryGraphView historyView = getHistory();
            // headSet(endLabel + 1) makes the end time inclusive.
            SortedSet<Long> events = historyView.getEventsFor(EventScope.INTEREST).tailSet(startLabel).headSet(endLabel + 1);

            // Stays 0 when there are no events at all, in which case the selection becomes (0, 0).
            long selectedEvent = 0;

            if (events.isEmpty()) {
                events = historyView.getEventsFor(EventScope.ALL).tailSet(startLabel).headSet(endLabel + 1);
            }

            if (!events.isEmpty()) {
                selectedEvent = events.first();
            } else {
                // If the interval does not contain any recorded event, first try to find an event before the interval
                SortedSet<Long> beforeEvents = historyView.getEventsFor(EventScope.ALL).headSet(startLabel);

                if (!beforeEvents.isEmpty()) {
                    selectedEvent = beforeEvents.last();
                } else {
                    SortedSet<Long> allEvents = historyView.getEventsFor(EventScope.ALL);
                    if (!allEvents.isEmpty()) {
                        selectedEvent = allEvents.first();
                    }
                }
            }

            // Jump to the selected event
            historyView.selectRange(selectedEvent, selectedEvent);

            // Disable functions that refer to a selected interval
            getSelectionController().getClearAction().setEnabled(false);
        }
    }

    public void clearRangeSelection() {
        // Removes intervals without the event jump that clearIntervals performs, then refreshes
        // the chart.
        if (!getIntervals().isEmpty()) {
            super.clearIntervals();
            getChartPane().refresh();
        }
    }

}
