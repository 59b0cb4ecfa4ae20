/*
 * Builds a payload-only copy of an execution-site call tree. Each node keeps just the payloads the
 * filter accepts, its value and count are recomputed from those payloads plus its kept children,
 * and nodes whose two totals are zero are dropped. Any other tree type is returned unchanged.
 * filterTree calls prepare on a PayloadNames set and then uses its contains as the filter.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.probe.payload.PayloadNames;
import com.zendeno.core.memory.ObjectStack;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.tree.ExecutionSiteTree;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.util.TreeVisitor;

import java.util.ArrayList;
import java.util.List;

public class TreeFilters {
    public interface PayloadFilter {
        boolean isUsedPayload(String key);
    }

    public static CallTree filterTree(CallTree tree, PayloadNames p, ThreadStateFilter threadStateFilter) {
        p.prepare();
        return filterByPayload(tree, p::contains, threadStateFilter);
    }

    public static CallTree filterByPayload(CallTree tree, PayloadFilter filter, final ThreadStateFilter threadFilter) {
        if (tree instanceof ExecutionSiteTree) {
            final CallTree result = tree.createNode(0L, (short) 0);

            tree.traverse(new TreeVisitor() {
                private ObjectStack<CallTree> stack = new ObjectStack<CallTree>();

                public boolean enter(CallTree c) {
                    CallTree r;
                    if (stack.isEmpty()) {
                        r = result;
                    } else {
                        // Each copy keeps the source node's data but has its values cleared, so
                        // the sums below start from zero.
                        r = c.createNode(c.getId(), c.getLineNumber());
                        r.copyDataFrom(c);
                        r.clearValues();
                    }

                    if (c.getPayloads() != null) {
                        List containedPayloads = null;
                        for (Payload payload : c.getPayloads()) {
                            if (filter.isUsedPayload(payload.getDescription())) {
                                if (containedPayloads == null) {
                                    containedPayloads = new ArrayList();
                                }
                                containedPayloads.add(payload);
                                // Time is read for the thread filter's id, so threadFilter must be
                                // non-null once a payload matches.
                                long time = payload.getTime(threadFilter.getId());
                                r.addValueAndCount(time, payload.getCount());
                            }
                        }
                        if (containedPayloads != null) {
                            r.setPayloads(containedPayloads);
                        }
                    }
                    stack.push(r);
                    return true;
                }

                public void leave(CallTree c) {
                    // Children were attached in their own leave with totals that already include
                    // their kept descendants, so the sums roll up. Example: a child with value 5
                    // and count 1, under a parent payload of 3 with count 2, gives the parent 8
                    // and 3.
                    CallTree r=stack.pop();
                    for(Tree sibling:r) {
                        r.addValueAndCount(sibling.getValue(),sibling.getCount());
                    }
                    // only keep nodes that carry payload data
                    if(!stack.isEmpty() && (r.getCount()!=0 || r.getValue()!=0)) {
                        CallTree parentNode=stack.peek();
                        parentNode.addChild(r);
                    }
                }

                @Override
                public void postVisit(Object node) {
                    leave((CallTree)node);
                }

                @Override
                public boolean preVisit(Object node) {
                    return enter((CallTree) node);
                }
            });
            return result;
        } else {
            return tree;
        }
    }
}
