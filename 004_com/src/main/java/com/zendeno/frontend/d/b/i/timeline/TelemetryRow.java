/*
 * Shows one telemetry as a graph row and maps its values onto pixel heights inside the owning
 * TelemetryRowsView. The vertical scale is derived from the telemetry's maximum, rounded up, and
 * the max and min axis labels are formatted from it. All three are cached and then cleared in
 * onChange, which the row receives because it registers as a listener on the telemetry at
 * construction. Top and height are read live from the view, so they follow the row height slider
 * without being cached.
 */
package com.zendeno.frontend.d.b.i.timeline;

import com.zendeno.core.data.ModelChange;
import com.zendeno.core.data.RowBase;
import com.zendeno.core.data.RowMetrics;
import com.zendeno.core.util.chart.sampling.SampleData;
import com.zendeno.core.util.chart.sampling.SampleScale;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.graph.ContentElement;
import com.zendeno.frontend.display.base.graph.ElementRenderer;
import com.zendeno.frontend.display.base.graph.TelemetryPainter;
import com.zendeno.frontend.display.base.graph.TimelineViewBase;

/**
 * A row which displays the telemetry for a {@link TelemetryRowsView row view}
 */
public class TelemetryRow extends RowBase implements RowMetrics, TelemetryPainter.Listener
{
    private ContentElement<MainWindow,?> telemetry;
    private TelemetryRowsView view;

    /**
     * Long.MIN_VALUE marks the scale as not yet computed; getScaleMax fills it on first use and
     * onChange resets it.
     */
    private long    scaleMax      = Long.MIN_VALUE;
    private String  maxLabelText;
    private String  minLabelText;
    
    /**
     * Creates a new row.
     * 
     * @param telemetry the non-null telemetry
     * @param view the non-null view
     */
    public TelemetryRow(ContentElement<MainWindow,?> telemetry, TelemetryRowsView view)
    {
        super(null);
        
        this.telemetry = telemetry;
        this.view = view;
        
        telemetry.getTelemetry().addListener(this);
    }

    /**
     * Example: with a content height of 93 and scale max 100, pixelsPerUnit is 0.93, so value 50
     * maps to 93 - 46 = 47 and value 0 maps to the bottom edge at 93.
     */
    @Override
    public int valueToPixel(long value)
    {
        // y grows in opposite direction to scale
        return getHeight() - (int)(pixelsPerUnit() * value);
    }

    @Override
    public int getTop()
    {
        // Only the hovered row reports a top, taken from the view's current row top; every other
        // row reports -1.
        return view.isRowHovered(this) ? view.getRowTop() : -1;
    }

    @Override
    public int getHeight()
    {
        return view.getRowContentHeight();
    }
    
    private double pixelsPerUnit()
    {
        return 1.0 * view.getRowContentHeight() / getScaleMax();
    }

    @Override
    public String getName()
    {
        return telemetry.getName();
    }
    
    public ContentElement<MainWindow,?> getTelemetry()
    {
        return telemetry;
    }

    @Override
    protected void computeSamples(int width, SampleScale sampleScale, SampleData sampleData, long[] leftFractions)
    {
        // Sampling is not supported for this row and calling it throws; the view paints the row
        // through TelemetryPainter instead.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void onChange(ModelChange hint)
    {
        // Any model change invalidates both labels and the scale, which are recomputed on their
        // next access from the telemetry's current maximum.
        maxLabelText = null;
        minLabelText = null;
        scaleMax = Long.MIN_VALUE;
    }
    
    /**
     * Returns the maximum label to display.
     * 
     * @return a non-null string
     */
    public String getMaxLabelText()
    {
        if (maxLabelText == null)
            maxLabelText = formatValue(getScaleMax());
        return maxLabelText;
    }
    
    /**
     * Returns the minimum label to display.
     * 
     * @return a non-null string
     */
    public String getMinLabelText()
    {
        // The minimum label is the formatted value of 0, the bottom of the scale.
        if (minLabelText == null)
            minLabelText = formatValue(0);
        return minLabelText;
    }
    
    private String formatValue(long rawValue)
    {
        // The raw scale value is first converted by the telemetry's getValue, with 1 as its first
        // argument, and then formatted by the element's renderer.
        long value = telemetry.getTelemetry().getValue(1, rawValue);
        
        StringBuilder sb = new StringBuilder();
        
        ElementRenderer renderer = (ElementRenderer)telemetry.getRenderer();
        
        sb.append(renderer.formatNumber(value, true,true,false));
        
        sb.append(' ');
        
        // The unit is chosen from the cached scaleMax field, not from the value being formatted.
        String unit = renderer.formatUnit(scaleMax);
        if (unit != null)
            sb.append(unit);
        
        return sb.toString();
    }

    /**
     * Returns the maximum scale value of this telemetry.
     * 
     * @return the maximum scale value
     */
    public long getScaleMax()
    {
        if (scaleMax == Long.MIN_VALUE)
        {
            // Clamping to at least 1 keeps the logarithm defined and the scale positive, so
            // pixelsPerUnit does not divide by zero.
            long max = Math.max(1, telemetry.getTelemetry().getMax());
            
            // The exponent is the truncated product of LN_10_INV and ln(max), and scaleMax rounds
            // max up past the next multiple of that power of ten. When LN_10_INV is 1/ln 10: max
            // 347 gives pow 100 and scaleMax 400, max 400 gives 500, and max 1 gives 2.
            long pow = (long)Math.pow(10, (int)(TimelineViewBase.LN_10_INV * Math.log(max)));
            scaleMax = pow * (int)(max / pow + 1);
        }
        
        return scaleMax;
    }
}
