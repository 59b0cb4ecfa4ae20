/*
 * Object view behind the biggest-objects display that supports only outgoing references, with no
 * merging and no reference limit. It forwards selections and dominated-successor results to its
 * owner view. findPathToRoot blocks the caller until the server's callback has stored its result,
 * and createPathFilter turns the current grouping mode into level rules.
 */
package com.zendeno.frontend.biggestobjects;

import com.welneria.framework.gui.WaitDialog;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.request.params.DominatedSuccessorsParams;
import com.zendeno.core.snapshot.ListWithCountResult;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.frontend.heap.walker.views.objects.ObjectSetKind;
import com.zendeno.frontend.heap.walker.views.objects.PathFilter;
import com.zendeno.frontend.heapwalker.tree.AbstractObjectView;
import com.zendeno.frontend.heapwalker.tree.ObjectSetTreeView;

import java.util.Collection;

import static com.zendeno.frontend.heap.walker.Messages.getString;

public class BiggestObjectsView extends AbstractObjectView
{
	public BiggestObjectsView(BiggestObjectsView2 owner)
	{
		super(owner);
	}

	/**
	 * Returns the owner view cast to BiggestObjectsView2; getOwner below returns the same object.
	 */
	protected BiggestObjectsView2 findGcRoots()
	{
		return ((BiggestObjectsView2) super.getOwner());
	}

	@Override
	protected boolean supportsOutgoing()
	{
		return true;
	}

	@Override
	protected boolean supportsIncoming()
	{
		return false;
	}

	@Override
	public ObjectSetKind getViewModel()
	{
		return ObjectSetKind.BIGGEST_OBJECTS;
	}

	@Override
	protected void configureToolbar(WaitDialog dialog)
	{
	}

	@Override
	protected void onNodesLoaded(TreeNode2<HeapEntry> roots, HeapItem parent)
	{
	}

	@Override
	protected void onNodesAdded(Collection<HeapEntry> references, HeapItem parent)
	{
	}

	@Override
	protected int getMaxReferences()
	{
		return 0;
	}

	@Override
	protected void applyReferenceLimit(int limit)
	{
	}

	@Override
	protected boolean supportsMerge()
	{
		return false;
	}

	@Override
	protected void onNodeSelected(HeapEntry node, HeapItem parent)
	{
		findGcRoots().registerNode(node, parent);
	}

	public void findPathToRoot(final HeapItem object)
	{
		synchronized(lock)
		{
			// The callback stores the result, then wakes the waiting caller under the same lock,
			// then reports an error if the request failed.
			getSession().getClient().execute(CommandType.HEAP_DUMP_DATA_DOMINATED_SUCCESSORS, new DominatedSuccessorsParams(object), ListWithCountResult.class,
					result ->
					{
						findGcRoots().setObjectData(result);
						synchronized(lock)
						{
							lock.notifyAll();
						}
						if(result.isFailed())
							getProfileView().showError(result, getString("dominated.successors.error.alert"));
					});

			try
			{
				// wait releases the lock, which lets the callback enter its own synchronized
				// block. An interrupt ends the wait, and the method returns without further
				// handling.
				lock.wait();
			}
			catch(InterruptedException ex)
			{
			}
		}
	}

	@Override
	public PathFilter createPathFilter()
	{
		// The mode is read once, so the filter keeps the grouping that was active when it was
		// built.
		final GroupMode mode = findGcRoots().createColumnActions().getGrouping();
		return new PathFilter()
		{
			@Override
			public boolean allowsLevel(int adLevel)
			{
				boolean result;
				// Class grouping allows no level, class-loader grouping allows levels above 1, and
				// no grouping allows every level.
				if (mode.isGroupByClass())
					result = false;
				else if (mode.isGroupByClassLoader())
					result = adLevel > 1;
				else
					result = true;
				return result;
			}

			@Override
			public boolean isClassLoaderLevel(int adLevel)
			{
				return mode.isGroupByClassLoader() && adLevel == 1;
			}

			@Override
			public boolean isGroupedByClass()
			{
				return mode.isGroupByClass();
			}
		};
	}

	@Override
	protected ObjectSetTreeView getOwner()
	{
		return findGcRoots();
	}
}
