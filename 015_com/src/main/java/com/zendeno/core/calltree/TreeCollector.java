/*
 * Reduces a call tree to a new tree that holds only the nodes chosen by a selected path or method.
 * Each public collect method sets up a tree builder (plain, filtered or inverse) with NodeSets,
 * builds a transformed tree, and runs the optional view filter and then the payload filter over
 * it. It then takes nodes either straight from the NodeSets or by walking the given path. Nodes
 * matched by the payload filter go into a set that the path walk skips. collapse then rebuilds the
 * id and line chain to each chosen node under a fresh root; newNodeSet must run before
 * applyFilterTo, because the view filter reads the nodeSet field that it stores.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.memory.ObjectStack;
import com.zendeno.core.data.classes.ClassLookup;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.util.TreeVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

class TreeCollector {
    private final ClassLookup store;
    private final ProfileScope tree;
    private final ViewFilterApplier context;
    private final ProfileFilters filter;
    /**
     * Holds the main NodeSet from the latest newNodeSet call; it is only set, and only read by
     * viewFilter, when context is non-null.
     */
    private NodeSet nodeSet;

    public TreeCollector(ClassLookup store, ViewFilterApplier context, ProfileFilters filter, ProfileScope tree) {
        this.context = context;
        this.filter = filter;
        this.store = store;
        this.tree = tree;
    }

    /**
     * With invertCalls the path seeds the NodeSet, and everything the builder puts in it is taken.
     * Otherwise the set starts empty, and the filtered tree is walked along path; only nodes that
     * the set links to nodes below the path's end, outside the payload-filter set, are taken.
     */
    public CallTree collectNodes(List<ObjectLocation> path, CallTree tree,
            long selectedId, short selectedLine,
            boolean invertCalls) {
        TreeBuilder builder = new TreeBuilder();

        Set<CallTree> mainPath = new HashSet<CallTree>();
        Collection<CallTree> nodes;

        if (invertCalls) {
            NodeSet nodesToFind = newNodeSet(path);
            builder.setNodeSet(nodesToFind);

            CallTree callTree = builder.buildTree(tree, selectedId, selectedLine, true, true).getTree();
            applyFilterTo(callTree, mainPath, true, false);
            nodes = nodesToFind.getNodes((CallTree) null);
        } else {
            NodeSet nodesAnywhere = newNodeSet(null);
            builder.setNodeSet(nodesAnywhere);

            CallTree callTree = builder.buildTree(tree, selectedId, selectedLine, true, true).getTree();
            callTree = applyFilterTo(callTree, mainPath, false, false);
            Set<CallTree> leaves = resolvePath(callTree, path, nodesAnywhere, mainPath);
            nodes = leaves;
        }

        // Collapse traverses the input tree, so only chosen nodes met during that traversal reach
        // the result.
        return collapse(tree, nodes);
    }

    /**
     * Under collapsed recursion, primary nodes come from the path-seeded set (collapseTransitions)
     * or from walking the path, and the result is the secondary nodes linked to each primary node.
     * Otherwise a single NodeSet is used, resolved along the path only when transitions are kept
     * and a payload filter exists.
     */
    public CallTree collectNodesFiltered(List<ObjectLocation> path, CallTree tree,
                                         long selectedId, boolean collapseTransitions,
                                         boolean collapseRecursion) {
        FilteredTreeBuilder filteredBuilder = new FilteredTreeBuilder()
                .setCollapseRecursion(collapseRecursion)
                .setKeepRecursion(!collapseRecursion);

        Collection<CallTree> selected;
        Set<CallTree> mainPath = new HashSet<CallTree>();

        if (collapseRecursion) {
            NodeSet secondaryNodes = NodeSet.empty();
            NodeSet primaryNodes = newNodeSet(collapseTransitions ? path : null);

            filteredBuilder
                    .setPathNodeSet(primaryNodes)
                    .setNodeSet(secondaryNodes);

            CallTree callTree = filteredBuilder.build(tree, selectedId, true, true).getCombinedResult().getTree();
            callTree = applyFilterTo(callTree, mainPath, collapseTransitions, false);

            selected = new HashSet<CallTree>();
            Collection<CallTree> primarySelectedNodes = collapseTransitions ?
                    primaryNodes.getNodes((CallTree) null) :
                    resolvePath(callTree, path, primaryNodes, mainPath);

            // A primary node in the payload-filter set contributes none of its secondary nodes.
            for (CallTree node : primarySelectedNodes) {
                if (!mainPath.contains(node)) {
                    selected.addAll(secondaryNodes.getNodes(node));
                }
            }
        } else {
            if (!collapseTransitions && filter != null) {
                NodeSet nodesAnywhere=newNodeSet(null);
                filteredBuilder.setNodeSet(nodesAnywhere);
                CallTree callTree=filteredBuilder.build(tree,selectedId,true,true).getTree();
                callTree=applyFilterTo(callTree,mainPath,false,false);
                Set<CallTree> leaves=resolvePath(callTree,path,nodesAnywhere,mainPath);
                selected=leaves;
            } else {
                NodeSet primaryNodes = newNodeSet(path);
                filteredBuilder.setNodeSet(primaryNodes);
                CallTree callTree=filteredBuilder.build(tree,selectedId,true,true).getTree();
                applyFilterTo(callTree,mainPath,collapseTransitions,false);
                selected=primaryNodes.getNodes((CallTree) null);
            }
        }

        return collapse(tree, selected);
    }

    /**
     * anySelectedCallee gives the inverse builder a path-seeded callee set plus three empty sets
     * for it to fill, and their union is selected; otherwise one path-seeded set is used. addNodes
     * then decides whether each node stands alone or brings its subtree.
     */
    public CallTree collectInverse(List<ObjectLocation> path, CallTree tree,
            long selectedId,
            boolean collapseTransitions, boolean anySelectedCallee) {
        InverseTreeBuilder inverseBuilder = new InverseTreeBuilder()
                .setCollapseTransitions(collapseTransitions)
                .setKeepTransitions(!collapseTransitions)
                .setCollapseRecursion(anySelectedCallee)
                .setKeepRecursion(!anySelectedCallee);

        Set<CallTree> mainPathOfCallees = new HashSet<CallTree>();

        Set<CallTree> selected;

        if (anySelectedCallee) {
            NodeSet primaryNodes = newNodeSet(path);
            NodeSet fullPathSecondaryNodes = NodeSet.empty();
            NodeSet secondaryNodes = NodeSet.empty();
            NodeSet collapsedSecondaryNodes = NodeSet.empty();
            inverseBuilder
                    .setPathNodeSet(secondaryNodes)
                    .setNodeSet(fullPathSecondaryNodes)
                    .setCollapsedNodeSet(collapsedSecondaryNodes)
                    .setCalleeNodeSet(primaryNodes);

            CallTree callTree=inverseBuilder.build(tree,selectedId,true).getCombinedResult().getTree();
            applyFilterTo(callTree, mainPathOfCallees, false, true);
            Collection<CallTree> nodesOfInterest = NodeSet.combine(
                    primaryNodes, secondaryNodes, collapsedSecondaryNodes, fullPathSecondaryNodes
            ).getNodes((CallTree) null);
            selected = new HashSet<CallTree>();
            addNodes(selected, nodesOfInterest, selectedId, collapseTransitions);
        } else {
            NodeSet nodesOfInterest = newNodeSet(path);
            inverseBuilder.setNodeSet(nodesOfInterest);
            CallTree callTree=inverseBuilder.build(tree,selectedId,true).getTree();
            applyFilterTo(callTree, mainPathOfCallees, false, true);
            selected = new HashSet<CallTree>();

            Collection<CallTree> callees = nodesOfInterest.getNodes((CallTree) null);
            addNodes(selected, callees, selectedId, collapseTransitions);
        }

        return collapse(tree, selected);
    }

    /**
     * When collapseRecursion is false, each start node's subtree is added in pre-order. The start
     * node is always added, even with selectedId, because only nested nodes are tested. Example:
     * start A (selectedId) with child B and grandchild A adds A and B and rejects the nested A.
     */
    protected static void addNodes(Set<CallTree> result, Collection<CallTree> nodes, final long selectedId, final boolean collapseRecursion) {
        if (collapseRecursion) {
            result.addAll(nodes);
        } else {
            for (final CallTree root : nodes) {
                // add the subtree, but stop at further calls of the selected method
                root.traverse(new TreeVisitor() {
                    public boolean visit(CallTree node) {
                        if (node != root && selectedId == node.getId()) {
                            return false;
                        } else {
                            result.add(node);
                            return true;
                        }
                    }

                    @Override
                    public boolean preVisit(Object node) {
                        return visit((CallTree)node);
                    }
                });
            }
        }
    }

    private static CallTree collapse(CallTree tree, Collection<CallTree> nodes) {
        Collapser collapser = new Collapser(nodes);
        tree.traverse(collapser);
        CallTree callTree = collapser.getResult();
        return callTree;
    }

    /**
     * path must not be empty, since path.get(0) is read. If the root already matches the first
     * location, that entry is skipped: [R, A, B] under root R looks up A then B, and [A, B] under
     * another root also looks up A then B. A missing step returns an empty set.
     */
    private static Set<CallTree> resolvePath(CallTree tree, List<ObjectLocation> path, NodeSet nodeset, Set<CallTree> ignoreset) {
        int firstIndex=0;
        Set<CallTree> primarySelection=new HashSet<CallTree>();

        ObjectLocation treeCoords=tree.getIdLineNumberPair();
        ObjectLocation firstCoords=path.get(0);
        if(treeCoords.equals(firstCoords)) {
            firstIndex=1;
        }

        for(int i=firstIndex;i<path.size();i++) {
            tree=tree.getChild(path.get(i));
            if(tree==null) {
                break;
            }
        }

        if(tree!=null) {
            collectChildren(primarySelection,tree,nodeset,ignoreset);
        }

        return primarySelection;
    }

    /**
     * Post-order walk; for each subtree node not in visited, all nodes the NodeSet links to it go
     * to out. visited is the payload-filter set, not the nodes seen in this walk.
     */
    private static void collectChildren(final Set<CallTree> out, CallTree parentNode, final NodeSet nodes, final Set<CallTree> visited) {
        parentNode.traverse(new TreeVisitor() {
            public void collect(CallTree tree) {
                if (!visited.contains(tree)) {
                    out.addAll(nodes.getNodes(tree));
                }
            }

            @Override
            public void postVisit(Object node) {
                collect((CallTree)node);
            }
        });
    }

    /**
     * The payload filter runs on the view-filtered tree, which is what is returned, while set
     * gains the payload matches.
     */
    private CallTree applyFilterTo(CallTree callTree, Set<CallTree> set, boolean keepBackTraces, boolean invert) {
        callTree = viewFilter(callTree, keepBackTraces, invert);

        applyPayloadFilter(callTree, set);
        return callTree;
    }

    private CallTree viewFilter(CallTree callTree, boolean keepBackTraces, boolean invert) {
        if (context == null) {
            return callTree;
        } else {
            return context.applyViewFilter(callTree, nodeSet, keepBackTraces, invert);
        }
    }

    /**
     * Secondary matches are added as they are. Each primary match adds itself and its whole
     * subtree, since visit returns true for every node.
     */
    private void applyPayloadFilter(CallTree callTree, final Set<CallTree> currentSet) {
        if (filter != null && !filter.isEmpty()) {
            ViewFilter payloadFilter = new ViewFilter(store, this.tree, false);
            ViewFilter.FilterSets filterSets = payloadFilter.applyFilterWithSets(callTree, filter);
            currentSet.addAll(filterSets.getSecondary());
            for (CallTree filteredTree : filterSets.getPrimary()) {
                filteredTree.traverse(new TreeVisitor() {
                    public boolean visit(CallTree tree) {
                        currentSet.add(tree);
                        return true;
                    }

                    @Override
                    public boolean preVisit(Object node) {
                        return visit((CallTree)node);
                    }
                });
            }
        }
    }

    /**
     * A null path gives an empty set for the builder to fill. With a context, the plain set is
     * kept in nodeSet for the view filter, and the builder gets it combined with an extra empty
     * set.
     */
    private NodeSet newNodeSet(List<ObjectLocation> path) {
        NodeSet mainSet = path == null ? NodeSet.empty() : NodeSet.forPath(path);
        if (context == null) {
            return mainSet;
        } else {
            this.nodeSet = mainSet;
            return NodeSet.combine(nodeSet, NodeSet.empty());
        }
    }

    //
    // Node collector
    //

    private static class Collapser extends TreeVisitor {
        /**
         * A Set argument is used as given, so membership follows its own equality; any other
         * collection is copied into an identity set.
         */
        private Set<CallTree> nodes;

        /**
         * Holds the nodes from the traversal root to the current node; visit pushes and leave
         * pops, so every preVisit needs its postVisit.
         */
        private ObjectStack<CallTree> stack = new ObjectStack<CallTree>();
        private CallTree root;

        public Collapser(Collection<CallTree> nodes) {
            if (nodes instanceof Set) {
                this.nodes = (Set<CallTree>)nodes;
            } else {
                this.nodes = Collections.newSetFromMap(new IdentityHashMap<CallTree, Boolean>());
                this.nodes.addAll(nodes);
            }
            this.root = new CallTree(0, (short)0);
        }

        /**
         * For a selected node, stack entries 1 onward become a chain of id and line children below
         * root, and the last one gets one more call. Entry 0 is not copied, since the synthetic
         * root stands in for it. Example: a stack of size 3 adds a two-node chain with one call on
         * its end node, and a stack of size 1 adds nothing.
         */
        public boolean visit(CallTree tree) {
            stack.push(tree);

            if (nodes.contains(tree)) {
                CallTree comb = this.root;

                // rebuild the path to this node below the result root
                int i = 1;
                while (i < stack.size()) {
                    final CallTree orig = stack.get(i);
                    if (orig != null) {
                        ObjectLocation lc = new ObjectLocation(orig.getId(), orig.getLineNumber());
                        comb = comb.getOrAddChild(lc, CallTree.NODE_FACTORY);
                    }
                    i++;
                }

                if (comb != this.root) {
                    comb.addCallCount(1);
                }
            }
            return true;
        }

        public void leave(CallTree tree) {
            stack.pop();
        }

        public CallTree getResult() {
            return root;
        }

        @Override
        public void postVisit(Object node) {
            leave((CallTree)node);
        }

        @Override
        public boolean preVisit(Object node) {
            return visit((CallTree)node);
        }
    }
}
