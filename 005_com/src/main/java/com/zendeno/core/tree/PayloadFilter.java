/*
 * Copies a call tree keeping only payload entries that a predicate accepts, and recomputes each
 * copied node's value and count from the kept entries and its kept children. A tree visitor pushes
 * a copy on pre-visit. On post-visit it pops the copy, adds its children's totals and attaches it
 * to the parent copy unless both totals are zero.
 */
package com.zendeno.core.tree;

import com.zendeno.agent.probe.filter.ProbeFilter;
import com.zendeno.agent.util.collections.SampleList;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.util.TreeVisitor;

import java.util.ArrayList;
import java.util.List;

public class PayloadFilter {

	public static CallTreeNode2 filterPayloadsForProbe(CallTreeNode2 root, ProbeFilter filter, CallTreeScope scope) {
		// The probe filter is prepared before its isUsedPayload is used as the predicate.
		filter.prepare();
		return filterUsedPayloads(root, filter::isUsedPayload, scope);
	}
	
	public static CallTreeNode2 filterUsedPayloads(CallTreeNode2 root, final UsedPayloadPredicate filter,
			final CallTreeScope scope) {
		// Trees other than CallTreeNode are returned as they are, without filtering.
		if (!(root instanceof CallTreeNode))
			return root;

		final CallTreeNode2 filteredTree = root.createNode(0, (short) 0);
		
		root.accept(new TreeVisitor() {
			private SampleList<CallTreeNode2> stack = new SampleList<>();

			@Override
			public boolean preVisit(Object o) {
				return visit((CallTreeNode2) o);
			}

			public boolean visit(CallTreeNode2 node) {
				CallTreeNode2 copy;
				// The first node visited is the source root; its kept payloads go straight into
				// the new root, which is never attached to a parent and is returned.
				if (stack.isEmpty())
					copy = filteredTree;
				else {
					copy = node.createNode(node.getMethodId(), node.getLineNumber());
					copy.copyCounts(node);
					copy.reset();
				}

				List<PayloadEntry> filteredPayloads = null;
				if (node.getEntries() != null) {
					for (PayloadEntry pe : node.getEntries()) {
						if (filter.isUsedPayload(pe.getDescription())) {
							if (filteredPayloads == null)
								filteredPayloads = new ArrayList<PayloadEntry>();
							filteredPayloads.add(pe);

							// Each kept entry adds its time at the scope's level and its count.
							copy.addValues(pe.getTime(scope.getLevel()), pe.getCount());
						}
					}

					if (filteredPayloads != null)
						copy.addEntries(filteredPayloads);
				}

				stack.push(copy);
				return true;
			}

			@Override
			public void postVisit(Object o) {
				leave((CallTreeNode2) o);
			}

			public void leave(CallTreeNode2 node) {
				CallTreeNode2 completedNode = stack.pop();

				// recompute from filtered children
				for (Tree filteredChild : completedNode) {
					completedNode.addValues(filteredChild.getValue(), filteredChild.getCount());
				}

				// empty nodes are dropped
				if (!stack.isEmpty()) {
					if (completedNode.getCount() != 0 || completedNode.getValue() != 0) {
						CallTreeNode2 parent = stack.peek();
						parent.appendChild(completedNode);
					}
				}
			}
		});

		return filteredTree;
	}

	public static interface UsedPayloadPredicate {
		boolean isUsedPayload(String description);
	}
}
