/*
 * Draws one horizontal strip per row of a timeline list, colouring each stretch of time by the
 * level recorded in the row's band history and outlining stretches that have no recorded bands.
 * The table panel passed to the constructor supplies the rows, the background style and the base
 * level, which serves as the end of open rows. Subclasses supply the label, the legend bands and
 * the mapping from level to colour. paintItem works out what is visible and hands a band range to
 * drawSegments, which converts times to pixels with toPixelX. drawSegments carries time left
 * unpainted by narrow bands into later gaps, so short bands still show up.
 */
package com.zendeno.frontend.chart;

import com.zendeno.view.config.option.RowBackground;
import com.zendeno.core.calltree.LabeledColor;
import com.zendeno.core.calltree.ThreadData;
import com.zendeno.core.metrics2.BandHistory;
import com.zendeno.core.metrics2.Row2;
import com.zendeno.core.metrics2.RowBase;
import com.zendeno.core.util.collections2.lists.Collector;
import com.zendeno.core.util.collections2.lists.NodeAnnotation;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.SnapshotListener;
import com.zendeno.frontend.chart.selection.ListViewBase;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Box;

public abstract class AbstractHoverHandler<R extends RowBase<?>> extends ListViewBase<SessionFrame>
{
    /**
     * Shared white filler with level 0, used as the body of outlined spans that carry no band
     * data; its single instance is reused on every paint.
     */
    private static class EmptyBand implements LabeledColor
    {
        private static EmptyBand instance = new EmptyBand();

        @Override
        public String getLabel()
        {
            return "[no information]";
        }

        @Override
        public int getLevel()
        {
            return 0;
        }

        @Override
        public Color getColor()
        {
            return Color.WHITE;
        }
    }

    /**
     * The strip sits at a fixed vertical position: with these values it covers y = 6 through y =
     * 13 of every row.
     */
    protected static final int bandTop = 6;
    protected static final int bandHeight = 8;
    private static final int minOffset = 0;
    private static final int spacing = 20;
    /**
     * Time gap, in the same units as band times, above which the stretch before the first band is
     * outlined on its own instead of being absorbed into the first band.
     */
    private static final int gapThreshold = 100;

    protected abstract String getLabelText();
    protected abstract LabeledColor[] getSeriesBands();
    protected abstract LabeledColor[] getBands();
    protected abstract LabeledColor getBand(int level);
    protected abstract LabeledColor getPlaceholderBand();
    
    /**
     * Owning table panel, used for item conversion, the base level and the background settings.
     */
    private AbstractTablePanel<?, R, ?> model;

    public AbstractHoverHandler(AbstractTablePanel<?, R, ?> model)
    {
        super(model);
        this.model = model;
        // The cast means every concrete subclass must implement SnapshotListener, or construction
        // fails with ClassCastException.
        model.getFrame().addSnapshotListener((SnapshotListener) this);
    }

    @Override
    protected int getMinOffset()
    {
        return minOffset;
    }

    @Override
    public int hasSelectionMode()
    {
        return spacing;
    }

    @Override
    protected int getGapThreshold()
    {
        return gapThreshold;
    }

    @Override
    protected int getRowHeight()
    {
        // Row height is the label height plus three pixels.
        return getLabelHeight() + 3;
    }

    @Override
    protected boolean isAvailable()
    {
        // The view counts as available only once the frame has a session configuration.
        return ((SessionFrame) getContext()).getSessionConf() != null;
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        setLabel(getLabelText());
    }

    @Override
    protected boolean createScrollPane()
    {
        // Without a session configuration no scroll pane is created and clearHover() is not
        // reached; otherwise one is created only for the RASTER background.
        if (((SessionFrame) getContext()).getSessionConf() == null)
            return false;
        return model.clearHover().getBackground() == RowBackground.RASTER;
    }

    /**
     * Writes one legend entry per band from getBands(), in array order, using each band's label
     * and colour.
     */
    @Override
    public void exportLegend(PrintWriter printWriter, File resourceLoader)
    {
        for (LabeledColor band : getBands())
            writeBand(band, printWriter, resourceLoader);
    }

    private void writeBand(LabeledColor band, PrintWriter printWriter, File resourceLoader)
    {
        exportLegendItem(band.getLabel(), band.getColor(), printWriter, resourceLoader);
    }

    /**
     * Builds the on-screen legend as a horizontal box with one item per band from getBands(),
     * matching the exported legend.
     */
    @Override
    protected Box createLegend()
    {
        Box box = Box.createHorizontalBox();
        for (LabeledColor band : getBands())
            addBandLabel(band, box);
        return box;
    }

    private void addBandLabel(LabeledColor band, Box box)
    {
        addLegendItem(band.getLabel(), band.getColor(), box);
    }

    @Override
    protected boolean showSeparators()
    {
        // Separators are drawn only for the LINES background, so a background never gets both
        // separators and the RASTER scroll pane.
        if (((SessionFrame) getContext()).getSessionConf() == null)
            return false;
        return model.clearHover().getBackground() == RowBackground.LINES;
    }

    /**
     * Paints one row. minX and maxX are x and width shifted by the origin value and compared
     * directly with the row's start and end times; an end time of 0 marks an open row with no end.
     */
    @Override
    protected void paintItem(Graphics2D graphics, Row2 item, int x, int width, List<Runnable> focusVector)
    {
        RowBase row = (RowBase) item;
        int realOffset = getOriginValue();
        BandHistory.Buffer bands = row.getBands();
        NodeAnnotation bandTimes = bands.getTimes();
        ThreadData itemData = row.getData();
        int startMs = itemData.getStartTime();
        int endMs = itemData.getEndTime();

        int minX = x + realOffset;
        int maxX = width + realOffset;
        // Because && binds tighter than ||, the end-time test is skipped for open rows, while the
        // start-time test always applies.
        if (endMs != 0 && minX > endMs || maxX < startMs)
            // entirely offscreen
            return;

        int count = bands.getCount();
        // A row with no recorded bands is drawn only as an outlined range.
        if (count == 0)
        {
            drawEdgeRange(graphics, minX, maxX, startMs, endMs);
        }
        else
        {
            // The band indices are widened by one on each side and clamped to 0..count-1, so bands
            // that begin just off-screen still paint their visible part.
            int lo = Math.max(0, row.findBandIndex(minX, bandTimes, count - 1) - 1);
            int hi = Math.min(count - 1, row.findBandIndex(maxX, bandTimes, count - 1) + 1);
            boolean startKnown = false;
            // Example: start 50 with the first band at 300 gives a gap of 250 > 100, so 50..300 is
            // outlined and startKnown makes band 0 begin at 300. With the first band at 120, the
            // gap of 70 is not outlined and band 0 is stretched back to 50.
            if (lo == 0)
            {
                // check for long time before first known point, don't draw long line
                if (bandTimes.get(0) - startMs > gapThreshold)
                {
                    drawRange(graphics, minX, maxX, startMs, bandTimes.get(0));
                    startKnown = true;
                }
            }

            drawSegments(graphics, row, x, width, lo, hi, startMs, endMs, startKnown);
        }
    }

    /**
     * Fills bands firstBandIndex..lastBandIndex from left to right. lastStackX is the right edge
     * of what has been painted, so no band overlaps the one before it. levelAreas collects, per
     * level, time that fell below pixel resolution; every band level must be below
     * getSeriesBands().length to index it.
     */
    private void drawSegments(Graphics2D graphics, RowBase row, int x, int width, int firstBandIndex, int lastBandIndex,
                              int startTime, int endTime, boolean firstPointKnown)
    {
        BandHistory.Buffer bands = row.getBands();
        NodeAnnotation bandTimes = bands.getTimes();

        Collector bandLevels = bands.getLevels();
        int lastBandIndex2 = bands.getCount() - 1;
        double scale = getScale();
        int baseLevel = model.getBaseLevel();
        int[] levelAreas = new int[getSeriesBands().length];
        // minX and maxX2 are x and width divided by the scale, each widened by one, and they bound
        // the painted pixel range.
        int minX = (int) (x / scale) - 1;
        int maxX2 = (int) (width / scale) + 1;
        int lastStackX = 0;

        for (int bandIndex = firstBandIndex; bandIndex <= lastBandIndex; bandIndex++)
        {
            // Band 0 starts at the row start unless paintItem has already outlined the gap before
            // it.
            int bandStart = (bandIndex == 0 && !firstPointKnown) ? startTime : bandTimes.get(bandIndex);
            // The last band ends at the row end, or at the base level when the row is open; any
            // other band ends where the next one starts.
            int bandEnd = (bandIndex == lastBandIndex2 ? (endTime == 0 ? baseLevel : endTime) : bandTimes.get(bandIndex + 1));
            // For closed rows, a band starting after the end stops the loop, and any band running
            // past the end is cut off at it.
            if (endTime != 0)
            {
                if (bandStart > endTime)
                    return;
                else
                    bandEnd = Math.min(bandEnd, endTime);
            }

            int durationMs = bandEnd - bandStart;
            LabeledColor band = getBand((int) bandLevels.get(bandIndex));
            int bandLevel = band.getLevel();
            int bandWidthPx = (int) (durationMs / scale);

            // Only stacked views enforce a minimum width through measureBand; the default measure
            // is 0.
            if (isStacked())
                // ensure minimum width for line
                bandWidthPx = Math.max(bandWidthPx, measureBand(band));
            
            // don't overlap existing
            int startX = Math.max(lastStackX, toPixelX(bandStart));
            // Bands are ordered by time, so once one starts past the right bound no later band can
            // be visible. The first band that gets this far seeds lastStackX.
            if (startX > maxX2)
                // don't waste time drawing offscreen regions
                return;
            else if (lastStackX == 0)
                lastStackX = startX;

            // compute space between last and current
            if (startX > lastStackX)
            {
                // we have a gap between this segment and the last
                int gapSpace = startX - lastStackX;
                // A gap is first filled with the level that holds the most unpainted time. If no
                // level has any, the current band is moved left and widened to close the gap:
                // startX 40 with lastStackX 35 becomes startX 35 with 5 extra pixels.
                if (!drawLargestBand(graphics, lastStackX, gapSpace, scale, levelAreas))
                {
                    // stretch out to include the gap
                    startX -= gapSpace;
                    bandWidthPx += gapSpace;
                }
            }

            // clip to right edge
            bandWidthPx = Math.min(bandWidthPx, maxX2 - startX);

            // don't draw beyond left edge
            int leftLimit = Math.max(0, minX - startX);
            // leftLimit is how far the band starts before minX; for example, minX 10 and startX 4
            // move the start to 10 and shrink the width by 6.
            startX += leftLimit;
            bandWidthPx -= leftLimit;

            // A painted band records the time lost when its pixel width was truncated. A band too
            // narrow to paint adds its whole duration. Stacked views keep no such record.
            if (bandWidthPx > 0)
            {

                fillBand(graphics, band, startX, bandWidthPx);
                lastStackX = startX + bandWidthPx;
                if (!isStacked())
                    // keep track of unwritten space
                    levelAreas[bandLevel] += (int) (durationMs - bandWidthPx * scale);
            }
            else if (!isStacked())
                levelAreas[bandLevel] += durationMs;
        }

        // When the range reaches the row's final band, a one-pixel sliver in that band's colour is
        // drawn just left of the row end, or of the base level for open rows.
        if (lastBandIndex == bands.getCount() - 1)
        {
            // last pixel at right fill
            int lastColorTime = endTime == 0 ? baseLevel : endTime;
            int x1 = toPixelX(lastColorTime);
            LabeledColor band = getBand((int) bandLevels.get(bands.getCount() - 1));
            fillBand(graphics, band, x1 - 1, 1);
        }
    }

    /**
     * Subclasses that return true get a minimum band width from measureBand and skip tracking
     * unpainted time.
     */
    protected boolean isStacked()
    {
        return false;
    }

    protected int measureBand(LabeledColor band) { return 0; }

    /**
     * Fills a gap of endX pixels starting at startX with the series band whose level has the
     * largest positive unpainted time, then charges endX * scale of that time; ties go to the
     * lower level. Example: areas {0, 30, 30}, a gap of 4 and scale 5 pick level 1, fill 4 pixels
     * and leave 10. Returns false without drawing when no level has time left.
     */
    private boolean drawLargestBand(Graphics2D graphics, int startX, int endX, double scale, int[] levelAreas)
    {
        int biggestLevel = 0;
        int biggestArea = 0;
        for (int level = 0; level < levelAreas.length; level++)
        {
            if (levelAreas[level] > biggestArea)
            {
                biggestLevel = level;
                biggestArea = levelAreas[level];
            }
        }
        if (biggestArea > 0)
        {
            // discharge the accumulated samples as one big block
            LabeledColor band = getSeriesBands()[biggestLevel];
            fillBand(graphics, band, startX, endX);
            levelAreas[biggestLevel] -= endX * scale;
            return true;
        }
        else
            return false;
    }

    /**
     * Fills a bandHeight-tall rectangle at bandTop; the last argument is a width, not a right
     * edge. A null band draws nothing, and the graphics colour is restored afterwards.
     */
    private void fillBand(Graphics2D graphics, LabeledColor band, int startX, int endX)
    {
        if (band != null)
        {
            Color oldColor = graphics.getColor();
            graphics.setColor(band.getColor());
            graphics.fillRect(startX, bandTop, endX, bandHeight);
            graphics.setColor(oldColor);
        }
    }

    /**
     * Outlines the stretch before the first band, clamped to minX on the left and to maxX on the
     * right. It gets a left cap only when the row start is on screen and never a right cap, since
     * the first band follows directly.
     */
    private void drawRange(Graphics2D graphics, int minX, int maxX, int startMs, int endMs)
    {
        boolean beyondStart = (startMs >= minX);
        drawSpan(graphics, toPixelX(beyondStart ? startMs : minX),
                 toPixelX(Math.min(maxX, endMs)), beyondStart, false);
    }

    /**
     * Outlines a row that has no bands, capping each end only when that end lies inside
     * minX..maxX.
     */
    private void drawEdgeRange(Graphics2D graphics, int minX, int maxX, int startMs, int endMs)
    {
        if (endMs == 0)
            // don't display open ranges
            return;
        boolean beyondStart = (startMs >= minX);
        boolean beforeEnd = (endMs <= maxX);
        drawSpan(graphics,
                 toPixelX(beyondStart ? startMs : minX),
                 toPixelX(beforeEnd ? endMs : maxX), beyondStart, beforeEnd);
    }

    /**
     * Draws from minX to maxX inclusive. Spans under 2 pixels wide are filled with the placeholder
     * band instead of an outline; wider ones get a white body, top and bottom lines, and end caps
     * as flagged.
     */
    private void drawSpan(Graphics2D graphics, int minX, int maxX, boolean beyondStart, boolean beforeEnd)
    {
        int top = bandTop;
        int bottom = bandTop + bandHeight - 1;
        if (maxX - minX < 2)
        {
            fillBand(graphics, getPlaceholderBand(), minX, maxX - minX + 1);
        }
        else
        {
            fillBand(graphics, EmptyBand.instance, minX, maxX - minX + 1);
            Color oldColor = graphics.getColor();
            graphics.setColor(Color.BLACK);
            if (beyondStart)
                graphics.drawLine(minX, top, minX, bottom);
            if (beforeEnd)
                graphics.drawLine(maxX, top, maxX, bottom);
            graphics.drawLine(minX, top, maxX, top);
            graphics.drawLine(minX, bottom, maxX, bottom);
            graphics.setColor(oldColor);
        }
    }

    /**
     * Converts the list's raw element to the panel's row type through an unchecked cast.
     */
    public R getItemAt(int index)
    {
        return (R) model.toModelItem(super.getElementAt(index));
    }

    /**
     * Routes every element lookup through getItemAt, so paint and selection code receive model
     * rows.
     */
    @Override
    public Row2 getElementAt(int index)
    {
        return getItemAt(index);
    }
    
    /**
     * Converts a time to a pixel column relative to the origin, truncating toward zero; for
     * example, time 1500, origin 1000 and scale 10 give 50.
     */
    private int toPixelX(int localTimeMs)
    {
        return (int) ((localTimeMs - getOriginValue()) / getScale());
    }
}
