/*
 * Holds the chosen call tree root nodes and the removed-node model for a call tree view. Each
 * change goes through the Labeled item's apply call, which gets the old and new values (null
 * becomes an empty value) and a callback that stores the new one. clear also turns off the root
 * controller and refreshes the view's panel.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.views.trees.calltree2.removed.TreeNodeModel;

import java.util.Collections;
import java.util.List;

public class CallTreeState implements Cloneable {
	private List<ObjectLocation> nodes;
	private TreeNodeModel rootData;
	
	public List<ObjectLocation> getNodes() {
		return nodes;
	}
	
	/**
	 * A null list on either side is passed as an empty list, so apply always gets two lists to
	 * compare. The field itself is assigned inside the callback.
	 */
	public void setNodes(List<ObjectLocation> nodes, Labeled item) {
		item.apply(nonNullNodes(this.nodes), nonNullNodes(nodes), () -> this.nodes = nodes);
	}
	
	private List<?> nonNullNodes(List<ObjectLocation> nodes) {
		return nodes == null ? Collections.emptyList() : nodes;
	}
	
	/**
	 * The root controller is turned off only when roots were set. Removed-node data is cleared,
	 * and the panel updated, only for views that are also a CallTreeContext.
	 */
	public void clear(Labeled item) {
		AbstractCallTreeView view = item.getView();
		if (nodes != null) {
			nodes = null;
			((TreeRootController) view.getTreeHolder().getValue()).setActive(false);
		}
		if (view instanceof CallTreeContext) {
			if (rootData != null) {
				rootData = null;
				view.getPanel().update();
			}
		}
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the same nodes list and root model.
	 * The catch cannot fire, because the class implements Cloneable.
	 */
	public CallTreeState copy() {
		try {
			return (CallTreeState) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	public TreeNodeModel getRootData() {
		return rootData;
	}
	
	public void setRootData(TreeNodeModel rootData, Labeled item) {
		item.apply(nonNullRoot(this.rootData), nonNullRoot(rootData), () -> this.rootData = rootData);
		this.rootData = rootData;
	}

	/**
	 * A null model is replaced by a new empty TreeNodeModel, so apply never sees null.
	 */
	private TreeNodeModel nonNullRoot(TreeNodeModel rootData) {
		return rootData == null ? new TreeNodeModel() : rootData;
	}
}
