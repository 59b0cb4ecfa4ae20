/*
 * Links the bookmark markers kept by the session panel to a timeline chart. Chart coordinates are
 * turned into model time with the chart's time ruler, and the marker nearest to a position is
 * found among the events in a small window around it. Markers are added, removed and edited
 * through the session panel and the context. Export writes the list of bookmarks as HTML with
 * colored swatches.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.bookmarks.view.BookmarkEditDialog;
import com.zendeno.frontend.timeline.renderers.TimeRenderer;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.ui.view.chart.scale.TimeScale;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class BookmarkTimeline implements ChartDataSource
{
    /**
     * Set once in the constructor. Its ruler supplies every coordinate conversion, and its owner
     * supplies the context and the session panel.
     */
    private PopupChartPanel<FrontendContext, ? extends AbstractTimeRuler<?>>
        timelineView;

    /**
     * Built on the first edit and reused for every later one.
     */
    private BookmarkEditDialog editDialog;

    public BookmarkTimeline(
            PopupChartPanel<FrontendContext, ?> timelineView)
    {
        this.timelineView = timelineView;
    }

    @Override
    public void writeExport(PrintWriter out, File exportDir)
    {
        List events = getDataModel().getSortedEvents();
        AbstractTimeRuler ruler = timelineView.getTimeRuler();

        // Nothing is printed unless bookmarks exist and the ruler either shows the whole view or
        // is in time-scale mode.
        if (events.size() > 0 && (ruler.isEntireView() || ruler
                .isTimeScaleMode()))
        {
            out.print("<p><b>Bookmarks:</b><br /><br />");
            for (Iterator it = events.iterator(); it.hasNext();)
            {
                TimelineMarker event = (TimelineMarker) it.next();
                Color color = event.getColor();
                ColorSwatchIcon icon = new ColorSwatchIcon(color, null);
                // A marker drawn with a dash pattern gets a hatched swatch.
                if (event.getStroke().getDashArray() != null)
                    icon.setHatched(true);
                icon.writeTo(out, exportDir);
                out.print("at ");
                // The position is made relative to the ruler's start offset before zoomInAt
                // converts it for printing.
                out.print(ruler.zoomInAt(event.getPosition()
                        - ruler.getStartOffset()));
                out.print(": ");
                out.print(event.getText());
                out.println("<br />");
            }
            out.print("</p>");
        }
    }

    @Override
    public String getRowLabel(int y)
    {
        AbstractTimeRuler ruler = timelineView.getTimeRuler();
        double scale = ruler.getScale();
        int margin = ruler.getMargin();
        int offset = ruler.getStartOffset();
        // Turns a screen coordinate into model time: subtract the margin, multiply by the scale,
        // add the start offset. With y 110, margin 10, scale 2 and offset 500 this gives x 700.
        // The 3-unit tolerance becomes 6, so events from 694 to 706 are searched.
        int x = (int) ((y - margin) * scale) + offset;
        int error = (int) (3 * scale);
        List events = getDataModel().getEventsBetween(x - error, x + error);
        if (events.size() > 0)
            return findNearest(events, x).getText();
        return null;
    }

    /**
     * A linear scan that keeps the smallest absolute distance. On a tie the earlier marker wins,
     * because only a strictly smaller distance replaces it. The result is null only for an empty
     * list, and callers rule that out first.
     */
    private TimelineMarker findNearest(List events, int x)
    {
        int closest = Integer.MAX_VALUE;
        TimelineMarker result = null;
        for (Iterator it = events.iterator(); it.hasNext();)
        {
            TimelineMarker marker = (TimelineMarker) it.next();
            int distance = Math.abs(marker.getPosition() - x);
            if (distance < closest)
            {
                closest = distance;
                result = marker;
            }
        }
        return result;
    }

    @Override
    public TimelineMarker getItem(int y, int slop)
    {
        AbstractTimeRuler ruler = timelineView.getTimeRuler();
        int x = ruler.toModelOffset(y);
        // The slop is scaled into model units. getItems then adds the ruler's start offset to both
        // bounds of the window.
        int error = (int) (slop * ruler.getScale());
        List events = getItems(x - error, x + error);
        if (events.size() > 0)
            return findNearest(events, x);
        return null;
    }

    @Override
    public List getItems(int y1, int y2)
    {
        int offset = timelineView.getTimeRuler().getStartOffset();
        return getDataModel().getEventsBetween(y1 + offset, y2 + offset);
    }

    @Override
    public void selectRow(int row)
    {
        AbstractTimeRuler ruler = timelineView.getTimeRuler();
        int x = ruler.toModelOffset(row) + ruler.getStartOffset();
        // Each call creates a new interactive bookmark at the model time under the row, shifted by
        // the ruler's start offset.
        TimelineMarker marker = new TimelineMarker(BookmarkType.INTERACTIVE, x);
        addItem(marker);
    }

    @Override
    public boolean isSelected(int row)
    {
        // A row counts only if it is positive and, once shifted by the start offset, falls before
        // the session's elapsed time. With offset 500 and elapsed time 1000, rows 1 to 499
        // qualify.
        return row > 0 && row + timelineView.getTimeRuler().getStartOffset() < getDataModel()
                .getElapsedTime();
    }

    private SessionPanel getDataModel()
    {
        return getFrontendModel().getSessionPanel();
    }

    private FrontendContext getFrontendModel()
    {
        return timelineView.getOwner();
    }

    @Override
    public void addItem(TimelineMarker event)
    {
        getDataModel().addEvent(event, timelineView);
    }

    @Override
    public void removeItem(TimelineMarker event)
    {
        getFrontendModel().getSessionPanel().removeEvent(event, timelineView);
    }

    @Override
    public void selectItem(TimelineMarker event)
    {
        if (editDialog == null)
            editDialog = new BookmarkEditDialog(timelineView
                .getDockWindow());
        editDialog.setMarker(event);
        editDialog.setVisible(true);

        // Once setVisible returns, a dialog that is not ready causes the marker to be passed to
        // the context's addEvent together with this chart.
        if (!editDialog.isReady())
            getFrontendModel().addEvent(event, timelineView);
    }

    @Override
    public String getTooltip(int row)
    {
        // Divides the row by the ruler's millisecond scale and truncates the result toward zero.
        // For example, row 250 with scale 0.5 gives 500 ms, which TimeRenderer then formats for
        // the owner.
        long time = (long)(row
                / ((Double) timelineView.getTimeRuler().getLevelScales().get(
                TimeScale.MILLISECONDS)).doubleValue());
        return TimeRenderer.formatTime(time, timelineView
                .getOwner());
    }
}
