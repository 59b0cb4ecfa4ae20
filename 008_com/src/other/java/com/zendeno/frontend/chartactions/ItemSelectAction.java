/*
 * Offers a command that selects one graph type in an item selector, using the type's toString as
 * both label and tooltip. It starts disabled, and getItem lets callers find the action that
 * belongs to a given type.
 */
package com.zendeno.frontend.chartactions;

import com.zendeno.frontend.view.common.chart.ItemSelector;
import com.zendeno.chart.options.GraphType;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ItemSelectAction extends AbstractAction
{
	private ItemSelector<?,?> source;
	private GraphType item;

	public ItemSelectAction(ItemSelector<?,?> source, GraphType item)
	{
		this.source = source;
		this.item = item;

		String text = item.toString();

		putValue(Action.NAME, text);
		putValue(Action.SHORT_DESCRIPTION, text);

		// Starts disabled; nothing in this class enables it.
		setEnabled(false);
	}

	public GraphType getItem()
	{
		return item;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		source.selectItem(item);
	}
}
