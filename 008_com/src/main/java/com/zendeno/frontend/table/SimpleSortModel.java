/*
 * Concrete sort model that passes false to the base constructor, then runs init().
 */
package com.zendeno.frontend.table;

public final class SimpleSortModel extends SortModelBase
{
	public SimpleSortModel(TableOwner owner)
	{
		super(owner, false);
		init();
	}
}
