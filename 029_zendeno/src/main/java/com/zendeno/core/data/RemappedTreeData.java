/*
 * Probe node data followed by an int scale. Unless BaseConnection.skipScaling is set, each visited
 * PayloadTreeNode in the tree has its times scaled by that value.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.PayloadTreeNode;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;

public class RemappedTreeData extends ProbeNodeData {

	public RemappedTreeData(BaseConnection connection) {
		super(connection);
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		super.read(dr, protocolVersion);
		// The scale is read even when scaling is skipped or there is no tree, which keeps the
		// stream aligned.
		final int scale = dr.readInt();
		if (!BaseConnection.skipScaling && getNode() != null) {
			getNode().visit(new TreeVisitor() {
				@Override
				public boolean preVisit(Object node) {
					return remap((CallTreeNode2) node);
				}

				public boolean remap(CallTreeNode2 tree) {
					if (tree instanceof PayloadTreeNode) {
						((PayloadTreeNode) tree).scaleTimes(scale);
					}
					return true;
				}
			});
		}
	}
}
