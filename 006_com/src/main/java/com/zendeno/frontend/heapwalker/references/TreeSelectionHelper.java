/*
 * Turns the selected paths of a JTree into helper objects, each pairing one reference type with
 * the nodes along one selected path. Only paths that end in a ReferenceBase or a CutoffNode are
 * kept. A null or empty selection gives an empty list.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.frontend.heapwalker.biggest.CutoffNode;
import com.zendeno.frontend.heapwalker.references3.ReferenceBase;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeSelectionHelper {
	private ReferenceType source;
	private List pathNodes;

	public static List fromSelection(JTree tree, ReferenceType source) {
		List sources = new ArrayList();

		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				TreePath path = paths[i];
				Object selectedNode = path.getLastPathComponent();
				if (selectedNode instanceof ReferenceBase || selectedNode instanceof CutoffNode) {
					int pathCount = path.getPathCount();
					List pathNodes = new ArrayList();
					// the root node at index 0 is skipped
					for (int j = 1; j < pathCount; j++) {
						Object pathComponent = path.getPathComponent(j);
						if (pathComponent instanceof ReferenceBase || selectedNode instanceof CutoffNode) {
							// Each kept component is cast to DefaultMutableTreeNode, so it must be
							// one, otherwise a ClassCastException is thrown.
							pathNodes.add((DefaultMutableTreeNode) pathComponent);
						}
					}
					// One helper is made per kept path, in the order of getSelectionPaths, and
					// every helper shares the same source type.
					sources.add(new TreeSelectionHelper(source, pathNodes));
				}
			}
		}

		return sources;
	}

	public TreeSelectionHelper(ReferenceType source, List pathNodes) {
		this.source = source;
		this.pathNodes = pathNodes;
	}

	public ReferenceType getSource() {
		return source;
	}

	public List getPathNodes() {
		return pathNodes;
	}

}
