/*
 * Base for the thread-table columns. It keeps the ThreadColumnContext, which subclasses read
 * through getContext, and it calls initialize itself.
 */
package com.zendeno.frontend.threads.column;

import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.views.threads.ThreadColumnContext;

public abstract class ThreadColumn extends ColumnDefinition<ThreadRecord>
{
	private ThreadColumnContext context;

	protected ThreadColumn(String name, ThreadColumnContext context)
	{
		super(name);
		this.context = context;
		// Runs after context is assigned, so if initialize reaches overrides such as
		// createRenderer, those already find getContext set.
		initialize();
	}

	@Override
	protected boolean shouldInitialize()
	{
		return false;
	}

	protected ThreadColumnContext getContext()
	{
		return context;
	}
}
