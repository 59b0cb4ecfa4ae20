/*
 * Copies a call tree into CountedNode form while folding recursion. When a child's id already
 * occurs on the current path, the walk jumps back to that earlier node instead of nesting a copy,
 * and records the transition there. Flags set in buildTree decide whether the transition's call
 * counts and values go to the skipped nodes or to the target. markTransitions adds a line-0 node
 * under the caller for each transition, and BuildResult carries the new root and the transition
 * count.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.collections.maps.LongObjectHashMap;
import com.zendeno.agent.util.collections.maps.LongObjectMap;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.tree.CallTree;
import com.zendeno.core.tree.CountedNode;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class TreeBuilder extends AbstractFilter<TreeBuilder> {
    public BuildResult buildTree(CallTree callTree, long selectedId, short selectedLine, boolean collapseTransitions,
            boolean collapseRecursion) {
        CallTree n=NodeOps.prepareTree(callTree,collapseRecursion);
        short line=NodeOps.normalizeLine(selectedLine);

        resetIfMatches(n,selectedId,line);

        // Example: collapseRecursion true makes sameNode and stopOnTransition both false; with it
        // false, sameNode follows collapseTransitions and stopOnTransition is true.
        return buildNodes(n,!collapseRecursion && collapseTransitions,!collapseRecursion,true);
    }

    BuildResult buildNodes(CallTree callTree,boolean sameNode,boolean stopOnTransition,boolean markTransitions) {
        CountedNode root=newNode(callTree,true);
        com.zendeno.agent.util.MutableInt c=new com.zendeno.agent.util.MutableInt();
        // Maps each id on the current path to its built node; this is how recursion is detected.
        LongObjectHashMap<CountedNode> frontNodeMap=new LongObjectHashMap<CountedNode>();
        // Identity set of transition nodes marked on the current recursion chain; an already
        // marked node counts as not new, which limits what nested transitions add to it.
        Set<CountedNode> markedNodes=Collections.newSetFromMap(new IdentityHashMap<CountedNode, Boolean>());
        walk(root,callTree, frontNodeMap, markedNodes, c,sameNode,stopOnTransition, markTransitions);
        BuildResult result = new BuildResult(root, c.value);
        return result;
    }

    static void resetIfMatches(CallTree n, long selectedId, short line) {
        if(selectedId!=0 && n.matches(selectedId,line)) {
            n.setValue(0);
        }
    }

    private void walk(CountedNode node, CallTree callTree, LongObjectMap<CountedNode> frontNodeMap,
                      Set<CountedNode> markedNodes,
                      com.zendeno.agent.util.MutableInt c,
                      boolean sameNode, boolean stopOnTransition,
                      boolean markTransitions) {
        nodeRecorder.record(callTree,node);
        frontNodeMap.put(node.getId(),node);
        for(Tree n:callTree) {
            CallTree t=(CallTree)n;
            CountedNode otherFrontNode=frontNodeMap.get(t.getId());
            if(otherFrontNode==null) {
                CountedNode newNode=findOrAddChild(node,t,false);
                walk(newNode,t,frontNodeMap,markedNodes, c,sameNode,stopOnTransition,markTransitions);
            } else {
                // the id is already on the current path, so this is a recursive call
                CountedNode same=null;
                c.value++;

                // update current node path
                CountedNode curNode=node;
                // A copy, so the ids removed for the skipped segment stay in the caller's map for
                // its other children.
                LongObjectMap<CountedNode> newFrontNodeMap=new LongObjectHashMap<CountedNode>(frontNodeMap);
                // Climbs from node to the earlier node with the same id. For main→a→b→a it handles
                // b only, drops b's id and stops at a; for direct self-recursion it does nothing.
                // Running out of parents throws.
                while(curNode!=otherFrontNode) {
                    if(stopOnTransition) {
                        curNode.addPathValue(t.getValue());
                    }
                    if(sameNode) {
                        curNode.addCallCount(t.getCallCount());
                    }
                    newFrontNodeMap.remove(curNode.getId());
                    curNode=curNode.getParentNode();
                    if(curNode==null) {
                        throw(new RuntimeException("no parent"));
                    }
                }

                otherFrontNode.incrementCount();
                if(!sameNode) {
                    otherFrontNode.addTargetCallCount(t.getCallCount());
                }
                if(!stopOnTransition) {
                    otherFrontNode.addTargetValue(t.getValue());
                }
                otherFrontNode.addSource(t);

                boolean newPrimaryNode = false;
                if(markTransitions) {
                    same=findOrAddChild(node,t,true);

                    // add is true only for the first mark on this chain, and that mark is removed
                    // after the nested walk below.
                    newPrimaryNode = markedNodes.add(same);
                    if(!sameNode || newPrimaryNode) {
                        same.addTotal(t.getCallCount());
                    }
                    if(!stopOnTransition || newPrimaryNode) {
                        same.addTotal(t.getValue());
                    }
                }
                // from there we continue downwards in the front tree again
                walk(otherFrontNode,t,newFrontNodeMap,markedNodes,c,sameNode,stopOnTransition,markTransitions);
                if(newPrimaryNode) {
                    markedNodes.remove(same);
                }
            }
        }
        // Taken off the path so this node's siblings do not see its id as an ancestor.
        frontNodeMap.remove(node.getId());
    }

    /**
     * Scans the parent's children with NodeOps.matches. An exact match (collapseRecursion false)
     * gets the source's extra data copied again.
     */
    private static CountedNode findOrAddChild(CountedNode parent, CallTree orig, boolean collapseRecursion) {
        for(Tree n:parent) {
            CountedNode cur=(CountedNode)n;
            if(NodeOps.matches(orig,cur,collapseRecursion)) {
                if(!collapseRecursion) {
                    cur.copyExtraData(orig);
                }
                return(cur);
            }
        }
        CountedNode child=newNode(orig,collapseRecursion);
        parent.addChild(child);
        return child;
    }

    private static CountedNode newNode(CallTree orig, boolean collapseRecursion) {
        CountedNode child=new CountedNode(orig.getId(),collapseRecursion ? (short)0 : orig.getLineNumber());
        if(!collapseRecursion) {
            child.copyExtraData(orig);
        }
        return child;
    }

    public static class BuildResult extends CallTreeResult {
        /**
         * Number of recursive transitions met during the walk.
         */
        private int count;

        public BuildResult(CallTree root, int count) {
            super(root);
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }
}
