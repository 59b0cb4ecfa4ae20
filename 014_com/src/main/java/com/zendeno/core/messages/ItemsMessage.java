/*
 * Request pairing an id with a list of IntPair items; the list reference is kept as passed and
 * returned directly.
 */
package com.zendeno.core.messages;

import com.zendeno.core.calltree.IntPair;

import java.util.List;

public class ItemsMessage extends BaseRequest
{

	private List<IntPair> items;

	public ItemsMessage(int id, List<IntPair> list)
	{
		super(id);
		this.items = list;
	}

	public List<IntPair> getItems()
	{
		return items;
	}

}
