/*
 * Tree-model state that additionally carries one GroupingOptions value, null until set.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.zendeno.frontend.dominator.GroupingOptions;
import com.zendeno.frontend.heapwalker.tree.TreeModelState;

public class CustomNodeHolder extends TreeModelState
{
	private GroupingOptions value;

	public GroupingOptions getValue()
	{
		return value;
	}

	public void setValue(GroupingOptions value)
	{
		this.value = value;
	}
}
