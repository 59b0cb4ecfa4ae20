/*
 * Holds chosen call tree root nodes and a tree model, each with a getter and a setter.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.views.trees.calltree2.removed.TreeNodeModel;

import java.util.List;

public interface RootSelection {
	void setNodes(List<ObjectLocation> nodes);
	List<ObjectLocation> getNodes();
	void setTree(TreeNodeModel tree);
	TreeNodeModel getTree();
}
