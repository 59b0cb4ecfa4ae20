/*
 * Holds a call tree's item list and tree state, changing both through an UpdateContext that gets
 * old and new values plus a callback that assigns the field. reset clears them, disabling the
 * adapter cache or invalidating the tree model, and copy returns a shallow clone.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.nodes.TreeItem;
import com.zendeno.frontend.probes.views.payloads.state.TreeState;

import java.util.Collections;
import java.util.List;

public class ViewState implements Cloneable
{
	private List<TreeItem> items;
	private TreeState state;

	public List<TreeItem> getItems() {
		return items;
	}
	
	public void setItems(List<TreeItem> newItems, UpdateContext cx) {
		// Null lists are passed to the context as empty lists, and the assignment is left to the
		// callback.
		cx.update(orEmptyList(items), orEmptyList(newItems), () -> items = newItems);
	}
	
	private List<?> orEmptyList(List<TreeItem> list) {
		return list == null ? Collections.emptyList() : list;
	}
	
	public void reset(UpdateContext cx) {
		CallTreeView view = cx.getView();
		if (items != null) {
			items = null;
			// The cast requires the tree container's model to be a TreeModelAdapter.
			TreeModelAdapter adapter = (TreeModelAdapter) view.getTreeContainer().getModel();
			adapter.setCacheEnabled(false);
		}
		// State is cleared only for views that implement NodeValue.
		if (view instanceof NodeValue && state != null) {
			state = null;
			view.getTreeModel().invalidate();
		}
	}
	
	public ViewState copy() {
		try {
			return (ViewState) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public TreeState getState() {
		return state;
	}

	public void setState(TreeState state, UpdateContext cx) {
		cx.update(orDefaultState(this.state), orDefaultState(state), () -> this.state = state);
		this.state = state;
	}
	
	private TreeState orDefaultState(TreeState state) {
		// Each null is replaced with a new default TreeState.
		return state == null ? new TreeState() : state;
	}
}
