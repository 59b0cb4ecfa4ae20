/*
 * Renders thread-state filter entries as a colored status icon, then a label, then an optional
 * bracketed detail drawn in a smaller style. The label and the detail depend on two settings that
 * callers change: monitor thresholds and an async-sampling flag. When thresholds are set they win,
 * and the async flag is not consulted. One icon instance is reused for every cell, and its color
 * is reset on each call.
 */
package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.SizeConstants;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.snapshot.MonitorThresholds;

import javax.swing.JList;

public class ThreadStatusRenderer extends StyledListCellRenderer
{
	private ThreadStatusIcon icon;
	private MonitorThresholds thresholds;
	private boolean asyncSampling;

	public ThreadStatusRenderer()
	{
		icon = new ThreadStatusIcon();
		setIconTextGap(8);
		putClientProperty("preventPureStroke", true);
	}

	public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
	{
		// With a null list the superclass setup is skipped, and only the icon and the styled text
		// are applied.
		if (list != null)
			super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
		ThreadStateFilter status = (ThreadStateFilter) value;
		if (status != null)
		{
			icon.setStatus(status);
			setIcon(icon);
			// The renderer instance is reused for every row, so style ranges left over from the
			// previous cell must be dropped first.
			clearStyleRanges();
			StyledLabelBuilder sb = new StyledLabelBuilder();
			String threadState = getStatusLabel(status);
			sb.add(threadState);
			String detail = getStatusDetail(status);
			if (detail != null)
			{
				// A label that already ends in a space gets no extra separator before the
				// bracketed detail.
				if (!threadState.endsWith(" "))
					sb.add(" ");
				sb.add("[" + detail + "] ", SizeConstants.DETAIL_STYLE);
			}
			sb.configure(this);
		}
		return this;
	}

	private String getStatusLabel(ThreadStateFilter status)
	{
		// With thresholds present, only NET_IO gets a custom label. Otherwise, under async
		// sampling, only RUNNING does. Every other case falls back to the filter's own label.
		if (thresholds != null)
		{
			if (status == ThreadStateFilter.NET_IO)
				return "Socket and file IO";
		}
		else if (asyncSampling)
		{
			if (status == ThreadStateFilter.RUNNING)
				return "Running";
		}
		return status.getLabel();
	}

	private String getStatusDetail(ThreadStateFilter status)
	{
		if (thresholds != null)
		{
			// A thresholds object that has no thresholds set yields no detail for any status.
			if (!thresholds.isThresholdsSet())
				return null;
			switch (status)
			{
				case SLEEPING:
					return getThresholdText(thresholds.getParkThreshold());
				case BLOCKING:
					return getThresholdText(thresholds.getMonitorEnterThreshold());
				// For example, a socket threshold of 5000 and a file threshold of 200 give
				// "minimum thresholds 5 ms sockets / 200 µs files".
				case NET_IO: {
					StringBuilder sb = new StringBuilder();
					sb.append("minimum thresholds ");
					appendDuration(thresholds.getSocketThreshold(), sb);
					sb.append(" sockets / ");
					appendDuration(thresholds.getFileThreshold(), sb);
					sb.append(" files");
					return sb.toString();
				}
			}
		}
		else
		{
			if (asyncSampling)
			{
				// Under async sampling without thresholds, every status except RUNNING and ALL is
				// marked as not available for that recording type.
				if (status != ThreadStateFilter.RUNNING)
				{
					if (status != ThreadStateFilter.ALL)
						return "not available for " + MethodCallRecordingType.ASYNC_SAMPLING.toString().toLowerCase();
					else
						return null;
				}
			}
			else
				return null;
		}
		return null;
	}

	private String getThresholdText(long threshold)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("minimum threshold ");
		appendDuration(threshold, sb);
		return sb.toString();
	}

	private void appendDuration(long duration, StringBuilder sb)
	{
		// Values above 1000 are shown as whole milliseconds using integer division, so 1500
		// becomes "1 ms", while exactly 1000 stays "1000 µs".
		if (duration > 1000)
		{
			sb.append(duration / 1000).append(" ms");
		}
		else
		{
			sb.append(duration).append(" \u00b5s");
		}
	}

	/**
	 * Nothing is repainted here; ThreadStatusComboBox fires a contents-changed event after calling
	 * this setter.
	 */
	public void setThresholds(MonitorThresholds thresholds)
	{
		this.thresholds = thresholds;
	}

	public void setAsyncSampling(boolean asyncSampling)
	{
		this.asyncSampling = asyncSampling;
	}
}
