/*
 * Represents one chart's sample series: it tracks the largest value seen, derives its display
 * colour from its source, and pushes peak, base and top values into its owning ChartModel each
 * time samples arrive. A value passes accepts only when it is at or above the threshold and, if a
 * filter is set, the filter also accepts it. The peak is saved ahead of the inherited state and
 * restored in the same order.
 */
package com.zendeno.core.session;

import com.zendeno.core.session.feed.SeriesDescriptor;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ChartSeries extends SampleSeries
{
	private ChartModel owner;
	private SeriesDescriptor source;
	private String label;
	private Color color;
	private int peak = 0;
	private int threshold = 0;
	private IndexFilter filter;
	
	public ChartSeries(ChartModel owner, SeriesDescriptor source)
	{
		this.owner = owner;
		this.source = source;

		label = source.toString();

		if (owner.isDark())
		{
			Color c = source.getColor();
			
			float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
			// On a dark owner the brightness is scaled to 70% while hue and saturation are kept,
			// so a brightness of 1.0 becomes 0.7.
			color = Color.getHSBColor(hsb[0], hsb[1], 0.7f * hsb[2]);
		}
		else
		{
			color = source.getColor();
		}
	}

	public boolean accepts(int value)
	{
		return value >= threshold && (filter == null || filter.accepts(value));
	}
	
	@Override
	public void reset()
	{
		super.reset();
		
		peak = 0;
	}

	public ChartSeries withThreshold(int threshold)
	{
		this.threshold = threshold;
		return this;
	}
	
	public void setFilter(IndexFilter filter)
	{
		this.filter = filter;
	}

	public ChartModel getOwner()
	{
		return owner;
	}

	public SeriesDescriptor getSource()
	{
		return source;
	}

	public String getLabel()
	{
		return label;
	}

	public Color getColor()
	{
		return color;
	}

	public int getPeak()
	{
		return peak;
	}
	
	@Override
	public String toString()
	{
		return label;
	}

	@Override
	public synchronized void update(int[] values, int[] times)
	{
		super.update(values, times);
		
		for (int value : values)
		{
			peak = Math.max(peak, value);
		}
		
		owner.setPeak(peak);
		
		// adjust top and base
		Bucket bucket = findBucket();
		int[] bounds = bucket.thresholds();

		owner.setBase(bounds[0]);
		
		// At bucket index 0 there is no bounds[index - 1] to use, so the top is fixed at 100.
		if (bucket.index() == 0)
		{
			owner.setTop(100);
		}
		else
		{
			owner.setTop(bounds[bucket.index() - 1]);
		}
	}
	
	@Override
	public void writeState(DataOutput dataOutput) throws IOException
	{
		dataOutput.writeInt(peak);
		super.writeState(dataOutput);
	}

	@Override
	public boolean readState(DataInput dataInput, int version) throws IOException
	{
		peak = dataInput.readInt();
		return super.readState(dataInput, version);
	}

	@Override
	protected int interpolate(int index, int[] values, int[] times)
	{
		// Integer average of the two neighbours, truncated, so 3 and 4 give 3.
		return (values[index] + values[index + 1]) / 2;
	}

	public void copyFrom(ChartSeries source)
	{
		super.copyFrom(source);
		peak = source.peak;
	}

	/**
	 * Additional per-value check applied after the threshold.
	 */
	public static interface IndexFilter
	{
		public boolean accepts(int value);
	}
}
