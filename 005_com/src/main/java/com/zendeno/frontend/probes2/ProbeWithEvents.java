/*
 * Adds an events refresh to ProfileObserver, plus a static check of whether the first selected
 * tree node can show events.
 */
package com.zendeno.frontend.probes2;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.hotspots.ProbeNode;
import com.zendeno.frontend.hotspots.ResidualHotSpotNode;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public interface ProbeWithEvents extends ProfileObserver {

	void refreshEvents();

	/**
	 * Only the first selection path is checked. A null tree or an empty selection gives false.
	 */
	static boolean isShowEventsEnabled(JTree tree) {
		if(tree == null) return false;

		TreePath[] paths = tree.getSelectionPaths();
		if(paths == null || paths.length == 0) return false;

		TreeNode node = (TreeNode) paths[0].getLastPathComponent();
		return isEventsEnabled(node);
	}

	/**
	 * A payload node counts if its parent does, recursing up through chains of payload nodes. Any
	 * other node must be a call tree node. A probe node wrapping a residual hot spot never
	 * qualifies, and a flagged probe node always does. Otherwise the method and its class must
	 * exist, and the class's trace mode must be neither UNRECORDED nor FILTERED_STACK.
	 */
	private static boolean isEventsEnabled(TreeNode node) {
		if((node instanceof PayloadTreeNode) && isEventsEnabled(node.getParent())) {
			return true;
		}
		if(!(node instanceof CallTreeNode)) {
			return false;
		}
		CallTreeNode ttn = (CallTreeNode) node;
		if(ttn instanceof ProbeNode) {
			if(ttn.getNodeValue() instanceof ResidualHotSpotNode) {
				return false;
			} else if(((ProbeNode) ttn).isFlagged()) {
				return true;
			}
		}
		MethodDescriptor2 method = ttn.getMethodInfo();
		if(method == null) {
			return false;
		}
		ClassInfo ci = method.getClassRef();
		if(ci != null && ci.getTraceMode() != NodeKind.UNRECORDED && ci.getTraceMode() != NodeKind.FILTERED_STACK) {
			return true;
		}
		return false;
	}
}
