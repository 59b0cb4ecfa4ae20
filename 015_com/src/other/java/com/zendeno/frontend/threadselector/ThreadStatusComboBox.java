/*
 * A combo box of thread-state filters drawn by ThreadStatusRenderer. Its items are either the
 * async-sampling subset or every filter value, chosen by the async flag at construction and
 * switched by updateModel. Threshold and async-label changes go to the renderer, followed by a
 * contents-changed event over all items so the list repaints.
 */
package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.ComboBoxUtils;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.snapshot.MonitorThresholds;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;

public class ThreadStatusComboBox extends ComboBoxUtils<ThreadStateFilter>
{
	public static final String NAME = "threadStatus";
	private ThreadStatusRenderer renderer;
	private boolean async;

	private static ThreadStateFilter[] getStatuses(boolean async)
	{
		return async ? ThreadStateFilter.ASYNC_SAMPLING_STATES : ThreadStateFilter.values();
	}

	public ThreadStateFilter getSelectedStatus()
	{
		return (ThreadStateFilter) getSelectedItem();
	}

	public ThreadStatusComboBox(ThreadStateFilter status, boolean async)
	{
		super(createModel(async));
		this.async = async;
		renderer = new ThreadStatusRenderer();
		setRenderer(renderer);
		setSelectedItem(status);
		setName(NAME);
	}

	private static ItemModel<ThreadStateFilter> createModel(boolean async)
	{
		return new ItemModel<ThreadStateFilter>(getStatuses(async));
	}

	public ThreadStatusComboBox()
	{
		// The default starts on RUNNING and offers the full list of filters.
		this(ThreadStateFilter.RUNNING, false);
	}

	/**
	 * A null name leaves the selection unchanged and counts as success. An unknown XML name is
	 * reported and returns false.
	 */
	public boolean selectByName(String name)
	{
		if (name != null)
		{
			ThreadStateFilter status = ThreadStateFilter.forXmlName(name);
			if (status == null)
			{
				System.err.println("Could not find thread status with name \"" + name + "\"");
				return false;
			}
			setSelectedItem(status);
		}
		return true;
	}

	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		// Adds 3 pixels to the width the superclass computes.
		size.width += 3;
		return size;
	}

	public void setThresholds(MonitorThresholds thresholds)
	{
		renderer.setThresholds(thresholds);
		fireRefresh();
	}

	public void setAsync(boolean async)
	{
		// Only the renderer's labels change here. Unlike updateModel, this does not swap the item
		// list.
		renderer.setAsyncSampling(async);
		fireRefresh();
	}

	public ItemModel<ThreadStateFilter> getStatusModel()
	{
		return (ItemModel<ThreadStateFilter>) super.getModel();
	}

	/**
	 * The model is rebuilt only when the flag actually changes. Otherwise the status argument is
	 * ignored.
	 */
	public void updateModel(boolean async, ThreadStateFilter status)
	{
		if (this.async != async)
		{
			this.async = async;
			setModel(createModel(async));
			setSelectedItem(status);
		}
	}

	private void fireRefresh()
	{
		// The event covers indices 0 to count - 1, which is -1 for an empty list.
		getStatusModel().fireContentsChanged(this, 0, getItemCount() - 1);
	}

	public ComboBoxModel getModel()
	{
		return getStatusModel();
	}
}
