/*
 * Tree node for one protocol type code. Its display text comes from ProbeTypes and its short
 * protocol name from a fixed table of codes. refresh is passed on to direct children that are
 * Refreshable.
 */
package com.zendeno.frontend.view.tree;

import com.zendeno.core.model.ComponentType;
import com.zendeno.frontend.tree.ProbeTypes;
import com.zendeno.frontend.tree.Refreshable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ProtocolNode extends DefaultMutableTreeNode implements Refreshable, Comparable {

	private int type;
	private ProbeTypes labels;
	
	public ProtocolNode(int type, ProbeTypes labels) {
		this.type = type;
		this.labels = labels;
	}
	
	public int getType() {
		return type;
	}
	
	public void refresh() {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			TreeNode n = getChildAt(i);
			// Children that are not Refreshable are skipped, and their own children are not
			// visited.
			if (n instanceof Refreshable) {
				((Refreshable) n).refresh();
			}
		}
	}
	
	public boolean isWebService() {
		return type == -4;
	}

	public boolean isFolder() {
		return false;
	}

	public ComponentType getPayloadType() {
		return ComponentType.PAYLOAD_CLASS;
	}

	public String toString() {
		return labels.getProbeTypeName(type);
	}

	public String getProtocolName() {
		// Codes outside the table give an empty string; -32 and -33 both give "rmi".
		String result ="";
		switch (type) {
		case -1:
			result = "jdbc";
			break;
		case -2:
			result = "jms";
			break;
		case -3:
			result = "jndi";
			break;
		case -4:
			result = "ws";
			break;
		case -32:
			result = "rmi";
			break;
		case -33:
			result = "rmi";
			break;
		}
		return result;
	}

	public int compareTo(Object o) {
		if (!(o instanceof ProtocolNode)) {
			return -1;
		}
		ProtocolNode other = (ProtocolNode) o;
		// Orders by ascending type code; any argument that is not a ProtocolNode gives -1.
		return type > other.type ? 1 : -1;
	}

}
