/*
 * JList subclass with the standard constructors, plus static helpers that set a cell renderer on
 * any list, typed or raw. The helpers pass a raw ListCellRenderer straight through.
 */
package com.welneria.framework.gui;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

public class TypedList<E> extends JList<E>
{
	public static <E> void setCellRendererOf (JList<E> list, ListCellRenderer newCellRenderer)
	{
		list.setCellRenderer (newCellRenderer);
	}
	@SuppressWarnings("unchecked")
	public static void setRawCellRendererOf (JList list, ListCellRenderer newCellRenderer)
	{
		list.setCellRenderer (newCellRenderer);
	}
	
	public TypedList(ListModel<E> dataModel)
	{
		super(dataModel);
	}
	public TypedList(E[] listData)
	{
		super(listData);
	}
	public TypedList(Vector<? extends E> listData)
	{
		super(listData);
	}
	public TypedList()
	{
		super();
	}
	
	@Override
	public void setCellRenderer (ListCellRenderer newCellRenderer)
	{
		// Accepts a raw renderer and hands it unchanged to JList.
		super.setCellRenderer (newCellRenderer);
	}

}
