/*
 * Tab panel tied to one Page, with a 7-pixel empty border on each side and empty lifecycle hooks
 * that Page and TabChangeListener call. The check methods compare an old value with a new one and
 * mark the page modified when they differ. Page.isModified therefore reports edits until the next
 * show resets it.
 */
package com.welneria.framework.gui;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A JPanel that can be added to a Page. Also adds an empty border
 * around its content.
 * 
 */
public abstract class PagePanel extends JPanel
{
	private Page page;

	private static final Border panelBorder = new EmptyBorder(7, 7, 7, 7);

	public PagePanel(Page page)
	{
		this.page = page;
		setBorder(panelBorder);
	}

	public void register() {
		page.addTabIfAbsent(this);
	}
	
	public void revalidatePanel() {
		revalidate();
	}
	
	public void onActivate()
	{
	}

	public abstract boolean isComplete();
	
	public void onRefresh()
	{
	}

	public Page getPage()
	{
		return page;
	}

	protected AppDialog getOwnerPage()
	{
		return page;
	}

	protected void onReset()
	{
	}

	public void onDeselect()
	{
	}
	
	public void onHide() {
	}

	public void checkIntChanged(int oldVal, int newVal)
	{
		if (oldVal != newVal)
			markPageDirty();
	}

	public void checkObjectChanged(Object oldVal, Object newVal)
	{
		// oldVal must be non-null; two equal strings leave the page unmarked.
		if (! oldVal.equals(newVal))
			markPageDirty();
	}

	public void checkEnumChanged(Enum oldVal, Enum newVal)
	{
		// Enum constants are compared by identity, which gives the same result as equals for
		// enums.
		if (oldVal != newVal)
			markPageDirty();
	}

	public void checkBooleanChanged(boolean oldVal, boolean newVal)
	{
		if (oldVal != newVal)
			markPageDirty();
	}

	public void markPageDirty()
	{
		if (page != null)
			page.setModified(true);
	}
}
