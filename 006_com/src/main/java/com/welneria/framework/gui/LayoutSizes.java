/*
 * Collects wrapper panels and reports the largest preferred width and the largest preferred height
 * among them. Both values are recomputed on every call, so later changes to preferred sizes show
 * up. The fixed flags are only stored for callers.
 */
package com.welneria.framework.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks a group of components and reports the largest preferred
 * width and height among them.
 */
public class LayoutSizes
{
	/**
	 * Raw list that holds only ComponentWrapperPanel instances, which are cast on read.
	 */
	private List items;
	private boolean fixedWidth;
	private boolean fixedHeight;

	public LayoutSizes(boolean fixedWidth, boolean fixedHeight)
	{
		items = new ArrayList();
		this.fixedWidth = fixedWidth;
		this.fixedHeight = fixedHeight;
	}
	
	void addItem(ComponentWrapperPanel wp)
	{
		items.add(wp);
	}
	
	public boolean isFixedWidth()
	{
		return fixedWidth;
	}
	
	public boolean isFixedHeight()
	{
		return fixedHeight;
	}
	
	public int maxWidth()
	{
		int w = 0;
		// The search starts from 0, so an empty group reports 0; preferred widths 80 and 120 give
		// 120.
		for (Iterator iter = items.iterator(); iter.hasNext(); ) {
			ComponentWrapperPanel wp = (ComponentWrapperPanel)iter.next();
			w = Math.max(w, wp.getComponentPreferredSize().width);
		}
		return w;
	}
	
	public int maxHeight()
	{
		int h = 0;
		for (Iterator iter = items.iterator(); iter.hasNext(); ) {
			ComponentWrapperPanel wp = (ComponentWrapperPanel)iter.next();
			h = Math.max(h, wp.getComponentPreferredSize().height);
		}
		return h;
	}
}
