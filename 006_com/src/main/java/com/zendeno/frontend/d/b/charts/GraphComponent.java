/*
 * Draws each series of the view's statistic as an antialiased polyline, and takes axis units, tick
 * values and number formatting from the view's store. drawGridLines, called from
 * AxisGraph.paintContent, locks the store and, for each series, has computePolyline turn the
 * samples in range into pixel points, averaging samples that fall into the same x column. The y
 * values come from AxisGraph.valueToY. The legend holds one colour swatch and name per series and,
 * when enabled, a ValueLabel that shows the latest value. The constructor calls computeScales
 * first and initComponents only if it returns true.
 */
package com.zendeno.frontend.d.b.charts;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.stats.AbstractStatistic;
import gnu.trove.list.array.TIntArrayList;
import com.zendeno.frontend.FrontendApplication;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * A component for displaying telemetry series as line graphs.
 */
public abstract class GraphComponent extends AxisGraph {

    protected Stroke lineStroke = new BasicStroke(2.0f);
    private AbstractView view;
    private static final int defaultOffset = 50;
    private static final int baseOffset = 0;
    private static final int tickStep = 10;

    protected GraphComponent(AbstractView view) {
        super(view);
        // Set before computeScales runs, so an override can already reach the store through view.
        this.view = view;
        // Called from the constructor, so an override of computeScales runs before subclass fields
        // are set; initComponents runs only when it returns true.
        if (computeScales()) {
            initComponents();
        }
    }
    
    protected boolean computeScales() {
        return true;
    }

    /**
     * Returns the unit text of the store for the current unit value.
     * @see AxisGraph#createScrollPane()
     */
    @Override
    protected String createScrollPane() {
        // AxisGraph.formatValue calls length() on this result, so the store must not return null
        // for the current unit value.
        return view.getStore().getUnitSuffix(getUnitValue());
    }

    /**
     * Lets the store compute the value at a tick.
     * @param i tick index
     * @return value at the tick
     * @see AxisGraph#adjustScroll(int)
     */
    @Override
    protected int adjustScroll(int i) {
        // AxisGraph.formatValue compares adjustScroll(1) with the unit value to decide whether a
        // value needs rescaling before it is printed.
        return view.getStore().getTickValue(i, getUnitValue());
    }

    @Override
    protected int getVisibleCount() {
        return defaultOffset;
    }
    
    @Override
    protected int getMinLength() {
        return ((getMinExponent() + 4));
    }
    
    /**
     * Exports each series.
     */
    @Override
    public void exportReport(PrintWriter pw, File bookmarkPath) {
        
        // Writes one legend item per series in store iteration order; the bookmark path is passed
        // through unchanged.
        for (Iterator iterator = view.getStore().seriesIterator(); iterator.hasNext(); ) {
            SeriesData series = (SeriesData)iterator.next();
            writeLegendItem(series.getSeriesName(), series.getSeriesColor(), pw, bookmarkPath);
        }
    }
    
    @Override
    protected Box createLegend() {
        Box legend = Box.createHorizontalBox();

        for (Iterator iterator = view.getStore().seriesIterator(); iterator.hasNext(); ) {
            SeriesData series = (SeriesData)iterator.next();
            addLegendEntry(series, series.getSeriesColor(), legend);
        }

        return legend;
    }
    
    protected void addLegendEntry(SeriesData series, Color color, Box legend) {
        
        legend.add(Box.createHorizontalStrut(5));
        legend.add(new JLabel(new ColorSwatchIcon(color, Color.BLACK)));
        legend.add(Box.createHorizontalStrut(5));
        
        // With names shown, each entry also gets a live ValueLabel that registers itself on the
        // series owner.
        if (showSeriesNames()) {
            legend.add(new JLabel(series.getSeriesName() + ": "));
            legend.add(new ValueLabel(series, this));
        }
        else {
            legend.add(new JLabel(series.getSeriesName()));
        }
        
        legend.add(Box.createHorizontalStrut(5));      
    }
    
    @Override
    protected String formatAxisValue(int y, boolean prefer100, boolean abbreviate, boolean justify) {

        AbstractStatistic store = view.getStore();
        // Axis labels pass abbreviate=true and use the tick value unchanged; other callers have y
        // multiplied by the store's scale first.
        long value = (long)(y * (abbreviate ? 1.0f : store.getScale()));
        int scale = store.getDivisor();
        
        // A divisor of 1 means no fractional display, so the value goes straight to the
        // application's number formatter.
        if (scale == 1) return FrontendApplication.formatNumber(value);
        
        if (prefer100) {

            // Example with divisor 1000: 3000 gives "3", while 2500 goes to formatNumber(2.5),
            // which gives "2.500" because values below 10 get three decimals.
            if (value % scale == 0) {
                return String.valueOf(value / scale);
            }
            else {
                return formatNumber(1.0 * value / scale);
            }
        }

        double v = 1.0 * value / scale;
        // Without prefer100, the store picks the number format to use for this particular value.
        return String.valueOf(store.getFormat(v).format(v));
    }

    protected boolean showSeriesNames() {
        return true;
    }

    @Override
    protected int getMaxLength() {
        return baseOffset;
    }

    @Override
    protected int getMinimumMax() {
        // Keeps the axis maximum at 10 or more, so with all values at 0 recalculateScale still
        // gets a positive max and at least one tick.
        return tickStep;
    }

    @Override
    public int getDataMax() {
        return view.getStore().getMaxValue();
    }

    @Override
    protected void drawGridLines(Graphics2D graphics, int width, int height) {
        
        AbstractStatistic store = view.getStore();
        
        // Held during the whole series loop; AbstractView.reloadStore resets the store under the
        // same lock.
        synchronized (store) {
            for (Iterator iterator= store.seriesIterator(); iterator.hasNext(); ) {
                SeriesData s = (SeriesData)iterator.next();
                // The two ints received here are passed on and used as the left and right ends of
                // the x range.
                Polyline line = computePolyline(s, width, height);
        
                if( line != null )
                    drawPolyline( s, graphics, line );
            }
        }
    }
    
    protected Polyline computePolyline(SeriesData series, int leftX, int rightX) {
        
        com.zendeno.core.model2.SeriesData data = series.getData();
        int[] values = data.getValues();
        int[] times = data.getTimes();
        
        // A line needs at least two samples; null makes drawGridLines skip the series.
        if (data.getSize() < 2) {
            return null;
        }
        
        int virtualTime = getInitialZoom();
        int leftIdx = SeriesData.binarySearch(
            times, leftX + virtualTime, data.getSize() - 1);

        if (leftIdx < 0) {
            // A negative search result is decoded as -(insertion point) - 1, giving the first
            // sample at or past the left edge.
            leftIdx = -leftIdx - 1;
        }
        
        // Steps back one sample so the line enters from outside the left edge, clamped at 0.
        leftIdx = Math.max(0, leftIdx - 1);
        int rightIdx = SeriesData.binarySearch(
            times, rightX + virtualTime, data.getSize() - 1);
    
        if (rightIdx < 0) {
            // The right side uses -rightIdx, one past the insertion point. For example, -5 becomes
            // 5 and then min(length, 7) below, so samples just past the right edge are included.
            rightIdx = -rightIdx;
        }

        rightIdx = Math.min(times.length, rightIdx + 2);
        int maxCount = rightIdx - leftIdx;
        
        // Capped at the number of x columns, with a minimum of 1; it only sizes the initial
        // capacity of the two lists.
        maxCount = Math.min(maxCount, Math.max(1, (int) ((rightX - leftX) / getPixelsPerUnit())));

        TIntArrayList echoXs = new TIntArrayList(maxCount);
        TIntArrayList outYs = new TIntArrayList(maxCount);
        long total = 0;
        int count = 0;
        int oldTime = Integer.MIN_VALUE;

        for (int i = leftIdx; i < rightIdx; i++) {
            
            // After the first sample, zero timestamps are skipped whenever the range does not
            // start at 0.
            if (times[i] == 0 && leftX != 0 && i > 0) continue;
            
            int time = (int)((times[i] - virtualTime) / getPixelsPerUnit());

            // Integer.MIN_VALUE marks that no column has been seen yet; samples whose column lies
            // left of the previous one are dropped, so x never decreases.
            if (oldTime <= Integer.MIN_VALUE || time >= oldTime) {
            
                // Samples in the same column are summed and averaged. For example, columns 3, 3, 4
                // with values 10, 20, 5 give the point (3, 15) when column 4 starts, and (4, 5)
                // after the loop.
                if (time != oldTime) {
                    
                    if (count > 0) {
                        echoXs.add(oldTime);
                        // Long division truncates the average before it is converted to a y
                        // coordinate.
                        outYs.add(valueToY((int)(total / count)));
                        total = 0;
                        count = 0;
                    }
                    oldTime = time;
                }
                total += values[i];
                count++;
            }
        }

        if (count > 0) {
            echoXs.add(oldTime);
            outYs.add(valueToY((int)(total / count)));
        }
        else if (echoXs.size() == 0) {
            echoXs.add(oldTime);
            outYs.add(valueToY(0));
        }

        return new Polyline(echoXs.toArray(), outYs.toArray(), echoXs.size());
    }
    
    protected void drawPolyline( SeriesData series, Graphics2D graphics, Polyline line )
    {
        // Color, stroke and antialiasing are saved here and restored after drawing, so painting
        // that follows is not affected.
        Color oldColor = graphics.getColor();
        Stroke oldStroke = graphics.getStroke();
        Object oldAntialiasing = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        graphics.setColor(series.getSeriesColor());
        graphics.setStroke(lineStroke);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.drawPolyline(line.xs, line.ys, line.count);
        graphics.setColor(oldColor);
        graphics.setStroke(oldStroke);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }


}
