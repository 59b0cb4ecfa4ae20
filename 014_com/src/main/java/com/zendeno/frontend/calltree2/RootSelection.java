package com.zendeno.frontend.calltree2;

import com.zendeno.core.calltree.FilterItem;
import com.zendeno.frontend.views.trees.calltree2.removed.TreeNodeModel;

import java.util.List;

/**
 * Holds the selected root nodes together with their tree model.
 */
public interface RootSelection {
	void setNodes(List<FilterItem> nodes);
	List<FilterItem> getNodes();
	void setTree(TreeNodeModel tree);
	TreeNodeModel getTree();
}
