/*
 * Holds one call-tree view's state: its model, tree component, panel, snapshot entry, and a cache
 * of child entries for each filter key. Children are requested through the model's view and
 * attached on the Swing event thread. If the requesting node belongs to another model, its path is
 * first rebuilt in this state's model. After attaching, a load callback bound to the container's
 * current view is set, and the node range may be selected.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.tree.CustomTree;
import com.zendeno.core.common.loading.LoadResult;
import com.zendeno.core.model.CallTreeEntry;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.analysis.calltree.cache.ViewEntry;
import com.zendeno.frontend.views.analysis.calltree.cache.ViewKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeViewState
{
	private MethodTreeModel model;
	private CallTreeEntry snapshot;
	private CustomTree tree;
	private JPanel panel;

	/**
	 * One list per ViewKey made by the view's createNodeFilter, so each filter setting keeps its
	 * own cached entries.
	 */
	private Map<ViewKey, List<ViewEntry>> childCache = new HashMap<ViewKey, List<ViewEntry>>();
	
	public TreeViewState(MethodTreeModel model)
	{
		this.model = model;
	}

	public MethodTreeModel getModel()
	{
		return model;
	}

	public void setModel(MethodTreeModel model)
	{
		this.model = model;
		// The new model is pushed to the tree only when a tree is already attached.
		if(this.tree != null)
		{
			this.tree.setModel(model);
		}

	}

	public List<ViewEntry> getChildCache()
	{
		// The key is recomputed from the view on every call; the first call for a key stores an
		// empty list, and later calls return that same mutable list.
		ViewKey key = this.model.getView().createNodeFilter();
		List cache = childCache.computeIfAbsent(key, (newKey) -> new ArrayList());
		return cache;
	}

	public CallTreeEntry getSnapshot()
	{
		return this.snapshot;
	}

	public void setSnapshot(CallTreeEntry snap)
	{
		this.snapshot = snap;
	}

	public void setTree(CustomTree tree)
	{
		this.tree = tree;
	}

	public CustomTree getTree()
	{
		return this.tree;
	}

	public void setPanel(JPanel panel)
	{
		this.panel = panel;
	}

	public JPanel getPanel()
	{
		return this.panel;
	}

	public void expandFirstLevel()
	{
		TreeNode root = (TreeNode)this.model.getRoot();
		// Expands the single top-level child only when a tree is attached, the root has exactly
		// one child, and the view's aY_() returns true.
		if(this.tree != null && root.getChildCount() == 1 && this.model.getView().aY_())
		{
			this.tree.expandPath(new TreePath(new Object[] { root, root.getChildAt(0) }));
		}

	}

	public void refreshTree()
	{
		((CallTreeNode)this.model.getRoot()).refreshNode();
		this.tree.repaint();
	}

	public synchronized void loadChildren(final CallTreeNode node, final int depth, final int offset, final boolean select)
	{
		// Same as loadChildrenAsync with no callback.
		this.loadChildrenAsync(node, depth, offset, select, null);
	}

	public synchronized void loadChildrenAsync(final CallTreeNode node, final int depth, final int offset, final boolean select, final Consumer<LoadResult> callback)
	{
		// Nodes without a core entry, or whose entry id is 0, send no request, and the callback is
		// never called for them.
		if(node.getCoreNode() != null && node.getCoreNode().getId() != 0L)
		{
			this.model.getView().requestChildren(node, depth, offset, (result) -> {
				// The result is handled on the event thread; the callback runs even when the
				// result carries no entry.
				SwingLafUtils.runLater(() -> {
					CallTreeEntry loadedEntry = result.getNode();
					if(loadedEntry != null)
					{
						attachChildren(node, depth, offset, select, loadedEntry);
					}

					if(callback != null)
					{
						callback.accept(result);
					}

				});
			});
		}

	}

	private void attachChildren(CallTreeNode node, int depth, int offset, boolean select, CallTreeEntry loadedEntry)
	{
		CallTreeView callTreeView = this.model.getView();
		// A node from another model is swapped for the node found at the end of its path rebuilt
		// in this model.
		if(this.model != node.getOwnerModel())
		{
			TreePath path = callTreeView.getPathBuilder().buildPath(new TreePath(node.getPath()), this.model);
			if(path == null)
			{
				return;
			}

			node = (CallTreeNode)path.getLastPathComponent();
		}

		if(node != null && node.getCoreNode() != null)
		{
			CallTreeEntry coreNode = node.getCoreNode();
			// The old children are cleared first, so reloading the same node does not duplicate
			// entries.
			coreNode.clearChildren();
			callTreeView.attachLoaded(node, loadedEntry);
			Iterator iterator = loadedEntry.childIterator();

			while(iterator.hasNext())
			{
				CallTreeEntry child = (CallTreeEntry)iterator.next();
				coreNode.addChild(child);
			}

			TreeViewState currentView = callTreeView.getTreeContainer().getCurrentView();
			// The load callback uses the container's current view and its child cache, which need
			// not be this state.
			loadedEntry.setLoadCallback(new ChildLoadCallback(callTreeView, currentView.getModel(), node, false, callTreeView.hasDefaultFloat(), callTreeView.getDefaultFloat(), currentView.getChildCache()));
			// Selection happens only when select is set and the application is not read-only.
			if(!FrontendApplication.getInstance().isReadOnly() && select)
			{
				callTreeView.selectRange(node, depth, offset);
				callTreeView.onNodeSelected(node);
			}

		}
	}
}
