/*
 * Keeps an ordered set of chart series keyed by each metric's code and tracks value ranges that
 * only widen until reset. It also tells weakly held listeners when data changes. Subclasses add
 * their series, feed them, then call notifyListeners. write and read save and restore the ranges
 * and series data in one fixed layout, and copyFrom rebuilds every series from another container.
 */
package com.zendeno.core.telemetry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import com.zendeno.core.monitor.charts.Metric;

/**
 * Holds a set of series keyed by metric id and notifies registered listeners when they change.
 */
public abstract class StatsContainer
{
	protected static final int LIMIT = 1000;

	/**
	 * Held weakly so that a listener no longer referenced elsewhere can be collected; cleared
	 * entries are pruned in removeListener.
	 */
	private final LinkedList<WeakReference<StatsListener>> listeners = new LinkedList<>();
	private ChartHost session;
	private LinkedHashMap<Integer, Series> series = new LinkedHashMap<>();
	private int maxValue, minValue, maxTotal;
	/**
	 * Set while listeners are being called. Add and remove calls made from inside a callback on
	 * the same thread are ignored, while other threads wait on the lock.
	 */
	private boolean notifying;

	public StatsContainer(ChartHost session)
	{
		this.session = session;
		resetRanges();
	}

	public void addListener(StatsListener listener)
	{
		synchronized (listeners)
		{
			if (notifying)
				return;
			// Removing first keeps each listener registered at most once.
			removeListener(listener);
			listeners.addLast(new WeakReference<StatsListener>(listener));
		}
	}

	public void removeListener(StatsListener listener)
	{
		synchronized (listeners)
		{
			if (notifying)
				return;
			for (Iterator<WeakReference<StatsListener>> it = listeners.iterator(); it.hasNext(); )
			{
				WeakReference<StatsListener> ref = it.next();
				if (ref.get() == listener || ref.get() == null)
					it.remove();
			}
		}
	}

	public void onUpdate()
	{
	}

	public int getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(int maxValue)
	{
		// Only ever raises the stored maximum. Likewise setMinValue only lowers the minimum, and
		// setMaxTotal only raises the total and ignores 0.
		this.maxValue = Math.max(this.maxValue, maxValue);
	}

	public int getMinValue()
	{
		return minValue;
	}

	public void setMinValue(int minValue)
	{
		this.minValue = Math.min(this.minValue, minValue);
	}

	public int getMaxTotal()
	{
		return maxTotal;
	}

	public void setMaxTotal(int maxTotal)
	{
		if (maxTotal != 0)
			this.maxTotal = Math.max(this.maxTotal, maxTotal);
	}

	public int getRange()
	{
		// Returns 0 until both the minimum and the total have moved off their sentinels; e.g. a
		// minimum of 20 and a max total of 120 give 100.
		if (minValue == Integer.MAX_VALUE || maxTotal == Integer.MIN_VALUE)
			return 0;
		return maxTotal - minValue;
	}

	public Iterator<Series> seriesIterator()
	{
		return series.values().iterator();
	}

	public int multiply(int v, int scale)
	{
		return v * scale;
	}

	public int getScale()
	{
		return 1;
	}

	public String getLabel(int value)
	{
		return "";
	}

	public void reset()
	{
		for (Iterator<Series> it = seriesIterator(); it.hasNext(); )
		{
			Series series = it.next();
			series.clear();
		}
		resetRanges();
	}

	public void write(DataOutput out) throws IOException
	{
		out.writeInt(maxValue);
		// The minimum and total are written as longs scaled by 10000 and divided back on read, so
		// even the sentinels fit without overflow.
		out.writeLong(minValue * 10000L);
		out.writeLong(maxTotal * 10000L);
		out.writeInt(series.size());
		for (Map.Entry<Integer, Series> entry : series.entrySet())
		{
			out.writeInt(entry.getKey());
			entry.getValue().writeData(out);
		}
	}

	public boolean read(DataInput in, int version) throws IOException
	{
		if (in == null)
			return false;

		maxValue = in.readInt();
		minValue = (int) (in.readLong() / 10000L);
		maxTotal = (int) (in.readLong() / 10000L);

		int size = in.readInt();
		// Each stored code is looked up among the series this container has already registered.
		// Data is read only for series that support the given version.
		for (int i = 0; i < size; i++)
		{
			Integer id = Integer.valueOf(in.readInt());
			Series aSeries = series.get(id);
			if (aSeries.supports(version))
				aSeries.readData(in, version);
		}

		notifyListeners();

		return false;
	}

	protected boolean isActive()
	{
		return session.isActive();
	}

	protected ChartHost getSession()
	{
		return session;
	}

	protected void clearSeries()
	{
		this.series.clear();
	}

	protected void addSeries(Series series)
	{
		this.series.put(series.getMetric().getCode(), series);
	}

	protected void removeSeries(Metric metric)
	{
		series.remove(metric.getCode());
	}

	public Series getSeries(Metric metric)
	{
		return series.get(metric.getCode());
	}

	public LinkedHashMap<Integer, Series> getSeriesMap()
	{
		return series;
	}

	public void notifyListeners()
	{
		synchronized (listeners)
		{
			notifying = true;
			try
			{
				// One event object is shared by all listeners in this call.
				StatsEvent e = new StatsEvent(this);
				for (WeakReference<StatsListener> ref : listeners)
				{
					StatsListener listener = ref.get();
					if (listener != null)
						listener.statsChanged(e);
				}
			}
			finally
			{
				notifying = false;
			}
		}
	}

	/**
	 * Sentinels are chosen so that the first real value always replaces them.
	 */
	private void resetRanges()
	{
		maxValue = 0;
		minValue = Integer.MAX_VALUE;
		maxTotal = Integer.MIN_VALUE;
	}

	/**
	 * Replaces all series with new ones owned by this container, copying each source series' data,
	 * then notifies listeners.
	 */
	public synchronized void copyFrom(StatsContainer toCopy)
	{
		this.maxValue = toCopy.maxValue;
		this.minValue = toCopy.minValue;
		this.maxTotal = toCopy.maxTotal;

		series.clear();
		for (Map.Entry<Integer, Series> entry : toCopy.series.entrySet())
		{
			Series toCopySeries = entry.getValue();
			Series newSeries = new Series(this, toCopySeries.getMetric());
			newSeries.copyFrom(toCopySeries);
			series.put(entry.getKey(), newSeries);
		}

		notifyListeners();
	}

	public boolean isAvailable()
	{
		return true;
	}
}
