/*
 * Copies a call tree, keeping only payloads accepted by a predicate and recomputing each node's
 * value and count from them. filterPayloads walks the tree once. Pre-visit makes a copy node and
 * pushes it on a stack; post-visit pops it, adds its kept children's totals, and attaches it to
 * the copy of its parent. Trees that are not a CallTreeRoot are returned unchanged.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.probe.payload.ProbePayloadFilter;
import com.zendeno.agent.util.collections.PathBuffer;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.request.ThreadStatusInfo;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.events.CallTreeRoot;
import com.zendeno.core.events.Payload2;
import com.zendeno.core.util.NoOpVisitor;

import java.util.ArrayList;
import java.util.List;

public class PayloadFilter
{
    public static CallTreeNode2 applyPayloadFilter(CallTreeNode2 root, ProbePayloadFilter payloadFilter, ThreadStatusInfo sessionStartInfo) {
        // prepare() runs before any isUsedPayload call made through the method reference.
        payloadFilter.prepare();
        return filterPayloads(root, payloadFilter::isUsedPayload, sessionStartInfo);
    }

    public static CallTreeNode2 filterPayloads(CallTreeNode2 original, final PayloadPredicate predicate, final ThreadStatusInfo sessionStartInfo) {
        if (!(original instanceof CallTreeRoot))
            return original;
        final CallTreeNode2 result = original.getOrCreateChild(0, (short)0);
        original.traverse(new NoOpVisitor() {
            private PathBuffer<CallTreeNode2> stack = new PathBuffer<CallTreeNode2>();

            public boolean visitNode(CallTreeNode2 node) {
                CallTreeNode2 modifiedChild;
                // The traversal root is the only node seen with an empty stack.
                if (stack.isEmpty())
                    modifiedChild = result;
                else {
                    modifiedChild = node.getOrCreateChild(node.getMethodId(), node.getLineNumber());
                    modifiedChild.copyTotalsFrom(node);
                    modifiedChild.finish();
                }
                if (node.getPayloads() != null) {
                    List<Payload2> filteredPayloads = null;
                    for (Payload2 payload : node.getPayloads()) {
                        if (predicate.isUsedPayload(payload.getDescription())) {
                            if (filteredPayloads == null)
                                filteredPayloads = new ArrayList<Payload2>();
                            filteredPayloads.add(payload);
                            // Each kept payload's time, computed with the session start timestamp,
                            // and its count are added to the copy.
                            modifiedChild.addValueAndCount(payload.getTime(sessionStartInfo.getTimestamp()), payload.getCount());
                        }
                    }
                    if (filteredPayloads != null)
                        modifiedChild.addPayloads(filteredPayloads);
                }
                stack.push(modifiedChild);
                return true;
            }

            public void finishNode(CallTreeNode2 node) {
                CallTreeNode2 body = stack.pop();
                // Children were already attached by their own post-visits, so their totals roll up
                // into this node here.
                for (Tree child : body)
                    body.addValueAndCount(child.getValue(), child.getCount());
                // nodes without any remaining value are dropped
                if (!stack.isEmpty() && (body.getCount() != 0 || body.getValue() != 0))
                    stack.peek().addChild(body);
            }

            @Override
            public void postVisit(Object o) {
                finishNode((CallTreeNode2) o);
            }

            @Override
            public boolean preVisit(Object o) {
                return visitNode((CallTreeNode2) o);
            }
        });
        return result;
    }

    public interface PayloadPredicate
    {
        boolean isUsedPayload(String payloadDescription);
    }
}
