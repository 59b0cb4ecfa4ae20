/*
 * Reads execution sites and merges any whose call trees form the same single chain, summing values
 * and counts along that chain. read checks each new site against the kept ones in order, and
 * appends it only when none matches.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.ExecutionSite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TreeMergeData extends ProfilingData {

	private List<ExecutionSite> nodes = new ArrayList<>();

	public List<ExecutionSite> getNodes() {
		return nodes;
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		while (dr.readBoolean()) {
			ExecutionSite node = new ExecutionSite();
			node.readFrom(dr);
			if (!tryMerge(nodes, node)) {
				nodes.add(node);
			}
		}
	}

	/**
	 * Walks both trees down their first children only. Two nodes match when their keys agree and
	 * their line numbers are equal or either one is negative. A merge needs both chains to end at
	 * the same depth. Whenever the new site's node has a negative line, the kept node's line is
	 * set to -5.
	 */
	private boolean tryMerge(List<ExecutionSite> nodes, ExecutionSite newNode) {
		for (ExecutionSite other : nodes) {
			CallTreeNode2 previous = newNode.getCallTree();
			CallTreeNode2 current = other.getCallTree();
			boolean isDifferent = false;
			while (!isDifferent && previous.getChildCount() > 0 && current.getChildCount() > 0) {
				previous = previous.getChild(0);
				current = current.getChild(0);
				if (previous.getKey() == current.getKey() &&
						(previous.getLineNumber() == current.getLineNumber() ||
						previous.getLineNumber() < 0 ||
						current.getLineNumber() < 0)) {
					if (previous.getLineNumber() < 0) {
						current.setLineNumber((short) -5);
					}
				} else {
					isDifferent = true;
				}
			}
			// For example, the chains A(3)->B(-1) and A(3)->B(7) match: the kept B's line becomes
			// -5, and the value and count at each level are added.
			if (!isDifferent && previous.getChildCount() == 0 && current.getChildCount() == 0) {
				mergeTotals(other.getCallTree(), newNode.getCallTree());
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the second tree's value and count into the first tree at each level of the first-child
	 * chain; tryMerge ensures beforehand that both chains have equal length.
	 */
	private void mergeTotals(CallTreeNode2 from, CallTreeNode2 to) {
		from.setValue(from.getValue() + to.getValue());
		from.setCount(from.getCount() + to.getCount());
		while (from.getChildCount() > 0) {
			from = from.getChild(0);
			to = to.getChild(0);
			from.setValue(from.getValue() + to.getValue());
			from.setCount(from.getCount() + to.getCount());
		}
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean hasResult() {
		return true;
	}

}
