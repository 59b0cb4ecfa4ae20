/*
 * A JList that supports hover expansion by passing every Hoverable call to a ListHoverHandler. The
 * handler is built for this list in each constructor.
 */
package com.welneria.framework.gui.hover;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

public class HoverList extends JList implements Hoverable {

	/**
	 * Set only by initDelegate, so the Hoverable methods rely on a constructor having run it.
	 */
	private ListHoverHandler delegate;
	
	public HoverList() {
		super();
		
		initDelegate();
	}
	
	public HoverList(ListModel pListModel) {
		super(pListModel);
		
		initDelegate();
	}
	
	public HoverList(Object[] pzObjects) {
		super(pzObjects);
		
		initDelegate();
	}
	
	public HoverList(@SuppressWarnings("rawtypes") Vector pzObjects) {
		super(pzObjects);
		
		initDelegate();
	}
	
	/**
	 * Runs after super(), so the handler receives a list that has already been given its model or
	 * items.
	 */
	private void initDelegate() {
		delegate = new ListHoverHandler(this);
	}
	
	@Override
	public void setEnabled2(boolean enabled) {
		delegate.setEnabled2(enabled);
	}

	@Override
	public boolean isEnabled2() {
		return delegate.isEnabled2();
	}
	
    @Override
    public int getThreshold() {
		return delegate.getThreshold();
	}

	@Override
	public void setThreshold(int level) {
		delegate.setThreshold(level);
	}

	@Override
	public void setDelay(int ms) {
		delegate.setDelay(ms);
	}

	@Override
	public void dismiss() {
		delegate.dismiss();
	}
	
}
