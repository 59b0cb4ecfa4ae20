package com.zendeno.core.comm.reply;

import java.util.List;

/**
 * The classes of a snapshot compared with the first snapshot: per class its descriptor, its
 * count here and its count in the first snapshot.
 */
public class ElementsReply extends Response
{
	private final List<Object[]> elements;

	public ElementsReply(List<Object[]> elements)
	{
		this.elements = elements;
	}

	public List<Object[]> getElements()
	{
		return elements;
	}

	public boolean isSummary()
	{
		return false;
	}

	public boolean isLive()
	{
		return false;
	}
}
