/*
 * Generic JList whose setCellRenderer accepts a raw renderer. Its static helpers install a raw
 * renderer on a typed or raw list, so the unchecked conversion stays inside this class.
 */
package com.welneria.framework.gui;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

@SuppressWarnings("serial")
public class TypedList<E> extends JList<E> {
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <E> void applyRenderer(JList<E> list, ListCellRenderer renderer) {
		list.setCellRenderer(renderer);
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void applyRawRenderer(JList list, ListCellRenderer renderer) {
		list.setCellRenderer(renderer);
	}
	
	public TypedList(ListModel<E> model) {
		super(model);
	}
	public TypedList(E[] listData) {
		super(listData);
	}
	public TypedList(Vector<? extends E> listData) {
		super(listData);
	}
	public TypedList() {
		super();
	}
	
	/**
	 * Widens the parameter to the raw type, so callers can pass untyped renderers without a cast.
	 */
	public void setCellRenderer(ListCellRenderer cellRenderer) {
		super.setCellRenderer(cellRenderer);
	}
	
}
