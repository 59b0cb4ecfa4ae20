package com.zendeno.frontend.d.b.charts;

import com.zendeno.chart.options.TickMarks;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;

import javax.swing.JLabel;

/**
 * Component for displaying a graph that uses a horizontal and a vertical axis.
 */
public abstract class AxisGraph extends IntervalSelectionGraph {

    /**
     * Label formats picked by formatNumber by magnitude: one decimal from 100 up, two from 10 up,
     * three below that.
     */
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("#0.0");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("#0.00");
    private static final DecimalFormat threeDecimalFormat = new DecimalFormat("#0.000");

    /**
     * Minor grid lines sit at fifths of the tick spacing, which gives four lines between
     * neighbouring major lines.
     */
    private static final float[] tickFractions = new float[] {
        0.2f, 0.4f, 0.6f, 0.8f
    };

    /**
     * Offset of v below 100 within one decade, as a fraction: 100 gives 0, 50 about 0.301, 20
     * about 0.699.
     */
    private static float toLogPosition(double v) {
        return (float)(2 - Math.log10(v));
    }
    
    /**
     * Minor log grid offsets below a major line, as fractions of the tick spacing; the closer a
     * value is to 100, the closer its line is to the major line.
     */
    private static final float[] gridLogPositions = new float[] {
        // 100 is at 0
        toLogPosition(90), toLogPosition(80), toLogPosition(70), toLogPosition(60),
        toLogPosition(50), toLogPosition(40), toLogPosition(30), toLogPosition(20),
    };

    /**
     * On the log scale one decade spans 1000 scale units; toLogScale and formatAxisValue both
     * depend on this factor.
     */
    private static final double kiloFactor = 1000.0;
    private static final java.text.DecimalFormat exponentFormat = new java.text.DecimalFormat("0E0");
    /**
     * Height of one line of label text, measured once; getTotalCount reserves it as width for the
     * rotated suffix.
     */
    private static final int labelHeight = new JLabel(" ").getPreferredSize().height;

    private int unitValue;
    private int tickCount;
    private int tickSpacing;
    private double pixelsPerUnit;

    protected AxisGraph(AbstractGraphView intervalGraph) {
        super(intervalGraph);
    }

    /**
     * Returns the minimum value to draw on the y-axis (even if all values are 0). 
     * @return the minimal maximum value
     */
    protected abstract int getMinimumMax();    
    
    /**
     * Returns the maximum value for the data to display on the y-axis.
     * @return the maximal value
     */
    protected abstract int getDataMax();
    
    /**
     * Returns the unit text that is appended to the y-axis labels.
     * @return the unit text
     */
    protected abstract String createScrollPane();

    /**
     * Draws the data.
     * @param graphics the graphics
     * @param leftX the left end of the painted range
     * @param visibleStartX the right end of the painted range
     */
    protected abstract void drawGridLines(Graphics2D graphics, int leftX, int visibleStartX);
    
    /**
     * @return <code>true</code> if major y grid should be drawn.
     */
    protected boolean hasMajorTicks() {
        TickMarks tickMarks = getIntervalGraph().getGraphOptions().getTickMarks();
        return tickMarks == TickMarks.MAJOR || tickMarks == TickMarks.MAJOR_AND_MINOR;
    }
    
    /**
     * @return <code>true</code> if minor y grid should be drawn.
     */
    protected boolean hasMinorTicks() {
        return getIntervalGraph().getGraphOptions().getTickMarks() == TickMarks.MAJOR_AND_MINOR;
    }
    
    /**
     * Returns true always.
     * Subclasses can override this method and return <code>false</code> to disable tooltips.
     */
    public boolean canShowTooltip() {
        return true;
    }
    
    /**
     * tickSpacing depends on the viewport height, so the scale is recomputed after every resize.
     */
    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        recalculateScale();
    }

    /**
     * Sets up the axis scale.
     * @return <code>true</code> if scale changed
     */
    public boolean recalculateScale() {
        // Previous spacing and scale, compared at the end to report whether the layout has to
        // change.
        int oldTickCount = tickSpacing;
        double oldPixelsPerUnit = pixelsPerUnit;
        // The axis always reaches at least getMinimumMax, so a series of zeros still gets a usable
        // scale.
        int max = Math.max(getMinimumMax(), getDataMax());

        if (isLogScale()) {
            // From here on max is in log scale units, e.g. 100 becomes 3000.
            max = toLogScale(max);
        }
        
        // first order of magnitude
        unitValue =(int)Math.pow(10, (int)(INV_LN10 * Math.log(max)));
        // rounded max
        tickCount = max / unitValue + ((max % unitValue == 0) ? 0 : 1);
        // pixels between ticks
        tickSpacing = (getPanelHeight() - YAxis.reservedHeight) / tickCount;
        // pixels per graph value
        pixelsPerUnit = 1.0 * tickSpacing / unitValue;
        
        // When the scale is unchanged, the axis layout update is skipped.
        if (tickSpacing == oldTickCount && pixelsPerUnit == oldPixelsPerUnit) {
            return false;
        }
        else {
            // Updates the axis component so its labels and width follow the new scale.
            getChart().refresh();
            return true;
        }
    }
    
    private int toLogScale(int max) {
        // (log10(max) + 1) * 1000, e.g. 100 gives 3000 and 1000 gives 4000; formatAxisValue
        // inverts this.
        return (int)((Math.log10(max) + 1) * kiloFactor);
    }
    
    /**
     * Returns the first order of magnitude on the y-axis.
     * @return the first order of magnitude on the y-axis
     */
    protected int getUnitValue() {
        return unitValue;
    }

    /**
     * Returns the number of ticks on the y-axis.
     */
    protected int getTickCount() {
        return tickCount;
    }

    /**
     * Returns the pixels between two neighbouring ticks.
     * 
     */
    protected int getTickSpacing() {
        return tickSpacing;
    }

    /**
     * Returns pixels per graph count.
     * 
     */
    protected double getPixelsPerValue() {
        return pixelsPerUnit;
    }

    /**
     * Converts a tick index to the graph value at that tick.
     */
    protected int adjustScroll(int i) {
        // Value at tick i, e.g. unitValue 50 and i = 3 give 150; subclasses may replace this
        // mapping.
        return i * unitValue;
    }
    
    /**
     * @return <code>true</code> if vertical axis should display a logarithmic scale
     */
    protected boolean isLogScale() {
        return false;
    }
    
    /**
     * Painting goes back to front: selection backgrounds and grid, then data, then selected
     * intervals, then the superclass layer.
     */
    @Override
    protected void paintContent(Graphics2D graphics, int width, int height) {

        // paintSelection intervals beneath grid
        paintGridLines(graphics, graphics.getClipBounds().x, width, height);

        drawGridLines(graphics, width, height);

        // Interval overlays are painted only while an interval is selected.
        if (!getIntervals().isEmpty()) {
            paintIntervals(graphics, width, height, getPanelHeight());
        }
        
        super.paintContent(graphics, width, height);
    }
    
    /**
     * Paints grid lines and interval selection rectangles.
     * @param graphics the graphics to draw the lines
     * @param leftX the position of the first visible x coordinate
     * @param atClosure passed on to the selection painting
     * @param atOpening passed on to the selection painting
     */
    protected void paintGridLines(Graphics2D graphics, int leftX, int atClosure, int atOpening) {
        
        // Selection backgrounds are painted even when the grid is turned off, which is why they
        // come before the tick check.
        int viewportHeight = getPanelHeight();

        // paint interval selection backgrounds first...
        paintSelection(graphics, atClosure, atOpening, viewportHeight);

        if (!hasMajorTicks()) {
            return;
        }
        
        boolean drawMinor = hasMinorTicks();

        // Lines span only the clip width, starting at leftX.
        int viewportWidth = graphics.getClipBounds().width;
        int start = leftX;
        int end = start + viewportWidth;

        Line2D line = getScratchLine();
        
        // Tick 0 is the baseline and gets no line; with height 200 and spacing 40, ticks 1, 2, ...
        // lie at y 160, 120, ...
        for (int i = 1; i <= tickCount; i++) {
            int y = viewportHeight - i * tickSpacing;
            // The caller's color is restored after each line.
            Color oldColor = graphics.getColor();
            graphics.setColor(MID_GRAY);
            line.setLine(start, y, end, y);
            graphics.draw(line);
            graphics.setColor(oldColor);
            if (drawMinor) {
                // Minor lines go below y and fill the band between this tick and the next lower
                // one.
                paintMinorLines(graphics, start, end, y);
            }
        }
    }

    /**
     * Paints minor lines between tick marks 
     * @param graphics the graphics to draw the lines
     * @param leftX the x position of the left line end
     * @param rightX the x position of the right line end
     * @param y the y position of the major line
     */
    protected void paintMinorLines(Graphics2D graphics, int leftX, int rightX, int y) {

        boolean isLogScale = isLogScale();
        // Minimum tick spacing in pixels before minor lines are drawn: 30 on the log scale, 20
        // otherwise.
        int threshold = isLogScale ? 30 : 20;
        
        // On the log scale, the band that touches the bottom of the viewport gets no minor lines.
        if (tickSpacing < threshold || isLogScale && y + tickSpacing >= getPanelHeight() - 1) {
            return;
        }
        
        float[] fractions = isLogScale ? gridLogPositions : tickFractions;
        Line2D line = getScratchLine();
        
        for (float q : fractions) {
            // E.g. spacing 50 and fraction 0.2 put the line 10 pixels below the major line.
            int lineY = y + (int)(q * tickSpacing);
            Color oldColor = graphics.getColor();
            graphics.setColor(LIGHT_GRAY);
            line.setLine(leftX, lineY, rightX, lineY);
            graphics.draw(line);
            graphics.setColor(oldColor);
        }
    }
    
    /**
     * @return a component for the region to the left of the graph
     */
    @Override
    protected ChartBase createSelectionLayer() {
        return new YAxis(this);
    }
    
    /**
     * @return width of component to the left of the graph
     */
    @Override
    protected int getTotalCount() {

        // getGraphics returns null until the component is displayable, and the width is then 0;
        // otherwise the returned context is a new one and is disposed in finally.
        Graphics graphics = getGraphics();

        if (graphics == null) {
            return 0;
        }

        try {

            // Sized by the top tick label; with always set, the default formatAxisValue turns
            // values of a million and up into a fixed six-digit placeholder.
            String label = formatLabel(tickCount, true);

            // Adds a margin of 4, the axis's reserved width, and one text line height for the
            // rotated suffix when there is one.
            int textWidth
                = (int)(graphics.getFontMetrics().getStringBounds(label, graphics).getWidth());

            // add margin 4
            return textWidth + 4
                + YAxis.reservedWidth + (getSuffix() != null ? labelHeight : 0);
        }
        finally {
            graphics.dispose();
        }
    }

    /**
     * @return a string that can be displayed to the left of the vertical axis
     */
    protected String getSuffix() {
        return null;
    }
    
    /**
     * @param index y-axis tick index
     * @param always <code>true</code> if string is for component size calculation
     * @return
     * String to be displayed to the vertical axis at the location of the specified tick 
     */
    protected String formatLabel(int index, boolean always) {
        // Label text is the value, a space, then the unit text if any; the space is added even
        // when there is no unit.
        StringBuilder result = new StringBuilder();
        result.append(formatAxisValue(adjustScroll(index), true, true, always));
        result.append(' ');
        String append = createScrollPane();
        if (append != null) {
            result.append(append);
        }
        return result.toString();
    }

    public String formatValue(int value) {
        StringBuilder result = new StringBuilder();
        // Value at tick 1; it equals unitValue unless a subclass remaps the ticks.
        int numByThousands = adjustScroll(1);
        int unitValue = getUnitValue();

        if (numByThousands == unitValue) {
            result.append(formatAxisValue(value, false, false, false));
        }
        else {
            // Rescales into tick units: with tick 1 worth 1 and unitValue 1000, 2500 becomes 2.5
            // and is shown as "2.500".
            double factor = 1.0 * value * numByThousands / unitValue; 
            result.append(formatNumber(factor));
        }

        String append = createScrollPane();
        // Unlike formatLabel, this needs createScrollPane to return a non-null text; an empty unit
        // adds no space.
        if (append.length() > 0) {
            result.append(' ');
            result.append(append);
        }
        return result.toString();
    }

    protected String formatNumber(double number) {
        // E.g. 123.45 gives "123.5", 12.3 gives "12.30", 1.5 gives "1.500"; negative numbers fall
        // through to three decimals.
        if (number >= 100) {
            return oneDecimalFormat.format(number);
        }
        if (number >= 10) {
            return twoDecimalFormat.format(number);
        }
        return threeDecimalFormat.format(number);
    }

    /**
     * Converts from graph value to y coordinate.
     */
    protected int valueToY(int value) {
        if (isLogScale()) {
            // Zero stays on the baseline because the log of 0 is undefined.
            value = value == 0 ? 0 : toLogScale(value);
        }
        // E.g. viewport 200, 0.4 pixels per unit and value 250 give y = 100.
        return getPanelHeight() - (int)(pixelsPerUnit * value);
    }

    @Override
    protected void updateHover(Point p) {

        String text = null;
        String str = getTooltipText(p);
        // Graph value under the mouse, the inverse of valueToY on the linear scale.
        int idx = (int)(1.0f * (getPanelHeight() - p.y) / pixelsPerUnit);

        // The text stays null when there is no position text or the value lies outside 0 to
        // tickCount * unitValue.
        if (str != null && idx >= 0 && idx < tickCount * unitValue) {

            text = (isLabelOverridden() ? "number: " : "time: ") + str
                + " /  y-axis: "
                + formatAxisValue(idx, false, false, false);
        }

        getSession().getStartupPage().setMessage(text);
    }
    
    protected String formatAxisValue(int y, boolean prefer100, boolean abbreviate, boolean justify) {
        
        long value;
        
        if (isLogScale()) {
            // Inverse of toLogScale: 3000 gives 10^2 = 100.
            value = (long)Math.pow(10, y / kiloFactor - 1);
        }
        else {
            value = y;
        }
        
        // With abbreviate set, values of one million and up use exponent notation, e.g. 3000000
        // gives "3E6".
        if (abbreviate && value >= 1000000) {
            if (justify) {
                // For size calculation, a fixed placeholder replaces the exponent text.
                return "100000";
            }
            return exponentFormat.format(value);
        }
        
        return String.valueOf(value);
    }
}
