/*
 * Request holding a list of class references and a sort direction, tagged with the id passed to
 * BaseRequest; the list reference is stored as given.
 */
package com.zendeno.core.messages;

import com.zendeno.core.model.ClassRef;

import java.util.List;

public class ClassListMessage extends BaseRequest
{

	private List<ClassRef> items;
	private boolean ascending;

	public ClassListMessage(int id, List<ClassRef> items, boolean ascending)
	{
		super(id);
		this.items = items;
		this.ascending = ascending;
	}

	public List<ClassRef> getItems()
	{
		return items;
	}

	public boolean isAscending()
	{
		return ascending;
	}
}
