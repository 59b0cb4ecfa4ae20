/*
 * Filters a call tree by classifying each node's method into a ProfilingState and copying only the
 * accepted nodes. Classifications come from the method descriptors of a SourceBundle, combined
 * with name patterns, a method filter and a class filter, and are cached per method id. During
 * traversal, visitNode pushes a FrameRecord for each node and either inserts a copy under
 * currentNode or folds the node into it. popNode pops the record and restores currentNode.
 * applyFilter can wrap this step between two NodeOps.rebuildTree passes, and then composes the
 * node mappings through NodeSet.chain before reporting them to the caller's listener.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.Wildcards;
import com.zendeno.core.memory.ObjectStack;
import com.zendeno.core.data.lookup.ClassLookup;
import com.zendeno.core.data.lookup.SourceBundle;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.FilterMode;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.core.model.ProfileFilter;
import com.zendeno.core.model.ProfilingState;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.collections.api.maps.AbstractLongMap;
import com.zendeno.core.primitives.LongKeyedMap;

/**
 * Builds a filtered copy of a call tree. Nodes that are left out pass their statistics
 * to the current copied node.
 */
public class ProfileFilterVisitor extends TreeVisitor {
    /**
     * A method with exactly this name and descriptor is PROFILED in computeState unless an earlier
     * rule there has already returned.
     */
    private static final String jspServiceName = "_jspService";
    private static final String jspServiceSignature = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    private static final int depthLimit = 50;

    /**
     * One entry per node on the current path. It holds the node's classification, which its
     * children read as the parent classification, and the copy to restore on pop.
     */
    private static class FrameRecord {
        private final Classification classification;

        /**
         * The current node to restore when this frame is popped, or null if the visited node was not copied.
         */
        CallTree node;

        public FrameRecord(Classification classification, CallTree node) {
            this.classification = classification;
            this.node = node;
        }
    }

    /**
     * Cached result for one method id; desc is null for methods without a descriptor. normalState
     * applies to ordinary line numbers and nativeState to special ones via stateFor. state is
     * computed with compactByDefault and is read only when this classification is a parent.
     */
    private static class Classification {
        MethodDescriptor2 desc;

        private ProfilingState normalState;
        private ProfilingState nativeState;
        ProfilingState state;

        public Classification(MethodDescriptor2 desc, ProfilingState normalState, ProfilingState nativeState, ProfilingState state) {
            this.desc = desc;
            this.normalState = normalState;
            this.nativeState = nativeState;
            this.state = state;
        }

        public ProfilingState stateFor(short value) {
            if (CallTree.isSpecialLine(value))
                return nativeState;
            return normalState;
        }
    }

    /**
     * Passed as curveOK to every classification; it enables the JSP compaction rule and the
     * explicit view-filter override.
     */
    private final boolean viewFlag;
    private final FilterMode filterMode;
    private final Iterable<? extends ProfilingState.Rule> patterns;

    /**
     * Copy to which the next accepted node is attached; it starts at the result root and is
     * restored from FrameRecords on pop.
     */
    private CallTree currentNode;
    /**
     * Statistics of rejected nodes are never folded into this node.
     */
    private final CallTree rootNode;
    private final ProfileFilter methodFilter;
    private final ProfileFilter classFilter;

    /**
     * Receives an original-to-copy mapping for every visited node except the first one.
     */
    private final NodeSet listener;
    private final boolean showValues;
    /**
     * When set, nodes that are leaves or carry weight or value of their own are kept even if
     * rejected.
     */
    private final boolean collapseSingleChild;

    // classification and restore point of each node on the current path
    private ObjectStack<FrameRecord> stack = new ObjectStack<>();
    /**
     * Classifications keyed by method id, so every node with the same id shares one Classification
     * and its descriptor is looked up once.
     */
    private AbstractLongMap<Classification> cache = new LongKeyedMap<>();

    private boolean firstVisit = true;

    /**
     * Returns a copy of <code>root</code> that only contains the nodes accepted by the profiling filters.
     * Unless <code>listener</code> is {@link NodeSet#DISABLED}, mappings from original to copied nodes
     * are added to it.
     */
    public static CallTree applyFilter(CallTree root,
                                           ClassLookup sourceBundle,
                                           boolean viewFlag,
                                           FilterMode filterMode,
                                           Iterable<? extends ProfilingState.Rule> patterns, ProfileFilter methodFilter,
                                           ProfileFilter classFilter, NodeSet listener, boolean showValues,
                                           boolean doSingleChildCompaction)
    {
        // listener2, listener3 and sourceSet record the three steps separately only when
        // compaction is on and the caller wants mappings. Otherwise DISABLED sets are used, and
        // listener3 is the caller's listener itself.
        NodeSet listener2 = NodeSet.DISABLED;
        NodeSet listener3 = listener;
        NodeSet sourceSet = NodeSet.DISABLED;
        if (doSingleChildCompaction) {
            if (listener != NodeSet.DISABLED) {
                listener2 = NodeSet.create();
                listener3 = NodeSet.create();
                sourceSet = NodeSet.create();
            }
            // The tree is first rebuilt into inverted chains of the nodes that have their own
            // weight or value, and the filter then runs on that tree.
            root = NodeOps.rebuildTree(root, listener2, false);
        }
        // The result root copies root's id and line number; the first visit inserts nothing, so
        // this node stands for root.
        CallTree result = root.createNode(root.getId(), root.getLineNumber());
        root.accept(new ProfileFilterVisitor(sourceBundle, viewFlag, filterMode,
                                        patterns,
                                        result, methodFilter, classFilter,
                                        listener3, showValues, doSingleChildCompaction));

        if (doSingleChildCompaction) {
            // A second rebuild turns the filtered chains around again, recording every copy in
            // sourceSet because compact is true here.
            result = NodeOps.rebuildTree(result, sourceSet, true);
            if (listener != NodeSet.DISABLED) {
                // The three mappings are chained from the last step to the first. During
                // post-order visits, the sources the chain returns for each final node are added
                // to the caller's listener.
                NodeSet supersede = NodeSet.chain(sourceSet, listener3, listener2);
                result.accept(new TreeVisitor() {
                    public void visitNode(CallTree node) {
                        for (CallTree child : supersede.getSources(node)) {
                            listener.add(child, node);
                        }
                    }

                    public void postVisit(Object obj) {
                        visitNode((CallTree)obj);
                    }
                });
            }
        }

        return result;
    }

    private ProfileFilterVisitor(ClassLookup sourceBundle,
                                 boolean viewFlag,
                                 FilterMode filterMode,
                                 Iterable<? extends ProfilingState.Rule> patterns,
                                 CallTree result,
                                 ProfileFilter methodFilter,
                                 ProfileFilter classFilter,
                                 NodeSet listener,
                                 boolean showValues,
                                 boolean compact) {
        this.viewFlag = viewFlag;
        this.filterMode = filterMode;
        this.patterns = patterns;

        this.currentNode = result;
        this.rootNode = result;
        this.methodFilter = methodFilter;
        this.classFilter = classFilter;
        this.sourceBundle = sourceBundle;
        this.listener = listener;
        this.showValues = showValues;
        this.collapseSingleChild = compact;
    }

    @Override
    public boolean preVisit(Object obj) {
        return visitNode((CallTree)obj);
    }

    /**
     * Decides whether the visited node is copied into the filtered tree.
     */
    public boolean visitNode(final CallTree node) {
        FrameRecord fr;
        if (firstVisit) {
            firstVisit = false;
            // The first visited node is the root. It is always accepted, gets no descriptor,
            // records no restore point and is not reported to the listener.
            fr = new FrameRecord(new Classification(null, ProfilingState.PROFILED, ProfilingState.PROFILED, ProfilingState.PROFILED), null);
        } else {
            Classification parentClassification = stack.isEmpty() ? null : stack.peek().classification;
            boolean classifyOK = true;
            Classification classification = classifyFrame(node.getId());
            // A parent with a descriptor permits COMPACT children only if its compact-by-default
            // state is PROFILED. It must also either have no MethodInfo, be a payload node whose
            // method name starts with R1: or C1:, or be of a non-native kind. Without a known
            // parent, this stays true.
            if (parentClassification != null && parentClassification.desc != null) {
                MethodDescriptor2 pDesc = parentClassification.desc;
                classifyOK = ((parentClassification.state == ProfilingState.PROFILED) &&
                        ((pDesc.getMethodInfo() == null) ||
                        ((pDesc.getMethodInfo().getClassType() == NodeKind.PAYLOAD_CLASS) ?
                             ((pDesc.getMethodName() != null) &&
                              (pDesc.getMethodName().startsWith("R1:") ||
                               pDesc.getMethodName().startsWith("C1:"))) :
                             !isNativeKind(pDesc.getMethodInfo().getClassType()))));
            }

            ProfilingState stateByLineNumber = classification.stateFor(node.getLineNumber());
            // Example: a COMPACT child under a PROFILED, non-native known parent passes this test.
            // IGNORED never passes; only the compaction rule below can keep such a node.
            classifyOK = (stateByLineNumber == ProfilingState.PROFILED) ||
                    (classifyOK && (stateByLineNumber == ProfilingState.COMPACT));
            if (classifyOK) {
                // a compact node is only kept below a known parent or above a profiled descendant
                classifyOK = ((parentClassification != null) && (parentClassification.desc != null))
                        || (stateByLineNumber == ProfilingState.PROFILED)
                        || hasProfiledDescendant(node, false);
            }

            // With single-child compaction, a rejected node that is a leaf or has its own weight
            // or value is kept anyway, so those amounts stay on a node of their own.
            if (!classifyOK && collapseSingleChild && isLeafOrOversize(node)) {
                classifyOK = true;
            }


            if (classifyOK) {
                fr = new FrameRecord(classification, currentNode);
                // The saved restore point is the parent copy, and the inserted copy becomes
                // current for this node's children.
                currentNode = currentNode.insertNode(node, false, CallTree.DEFAULT_POLICY);
            } else {
                // A rejected node whose nearest accepted ancestor is the root contributes nothing.
                // Otherwise its statistics, and with showValues also its value and weight, go to
                // that ancestor's copy.
                if (currentNode != rootNode) {
                    currentNode.addStatistics(node);
                    if (showValues) {
                        currentNode.addValues(node.getValue(), node.getWeight());
                    }
                }
                // A null restore point makes popNode leave currentNode unchanged, so the node's
                // children attach to the same copy.
                fr = new FrameRecord(classification, null);
            }
            // Maps the node to its own copy or to the copy that absorbed it.
            listener.add(node, currentNode);
        }
        stack.push(fr);
        return true;
    }

    /**
     * Returns true if the node has no children or carries statistics of its own.
     */
    private static boolean isLeafOrOversize(CallTree node) {
        // Example: weight 10 with child weight 7 returns true; weight 7 with child weight 7 and
        // equal values returns false.
        return (node.getChildCount() == 0) ||
                (node.getWeight() > node.getChildWeight())
                || (node.getValue() > node.getChildValue());
    }

    /**
     * Returns true if the subtree contains a node with a known method that is profiled itself
     * or lies below a profiled node.
     *
     * @param visited whether a profiled node was already seen on the path
     */
    private boolean hasProfiledDescendant(CallTree node, boolean visited) {
        // Depth-first search over the subtree below node, with node itself excluded;
        // classifications come through the cache. Example: child A is unknown and PROFILED, and
        // its child B is known and COMPACT. A sets visited, so B returns true.
        if (node != null) {
            for (int i = 0; i < node.getChildCount(); i++) {
                CallTree child = node.getChild(i);
                Classification subC = classifyFrame(child.getId());
                boolean childVisited = visited || (subC.stateFor(child.getLineNumber()) == ProfilingState.PROFILED);
                if (((subC.desc != null) && childVisited) || hasProfiledDescendant(child, childVisited)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Classification classifyFrame(long methodId) {
        Classification sub = cache.get(methodId);
        // Unknown ids, and every id when the bundle has no descriptor map, get a PROFILED
        // classification with a null descriptor.
        if (sub == null) {
            AbstractLongMap<?> descMap = sourceBundle.getMethodDescs();
            MethodDescriptor2 methodDesc = descMap == null ? null : (MethodDescriptor2) descMap.get(methodId);
            if (methodDesc != null) {
                // normalState and nativeState differ only in viewFilterExplicit. state uses
                // compactByDefault and is the one checked when this method is a parent.
                sub = new Classification(methodDesc,
                                         classifyWithFlags(methodDesc, false, false, true, viewFlag, false),
                                         classifyWithFlags(methodDesc, false, false, true, viewFlag, true),
                                         classifyWithFlags(methodDesc, false, true, true, viewFlag, false));
            } else {
                sub = new Classification(null, ProfilingState.PROFILED, ProfilingState.PROFILED, ProfilingState.PROFILED);
            }
            cache.put(methodId, sub);
        }
        return sub;

    }

    @Override
    public void postVisit(Object obj) {
        popNode((CallTree)obj);
    }

    public void popNode(CallTree node) {
        // Every visitNode call pushed exactly one record, so this pop belongs to the node being
        // left.
        FrameRecord fr = stack.pop();
        if (fr.node != null) {
            currentNode = fr.node;
        }
    }

    private final SourceBundle sourceBundle;

    private ProfilingState classifyWithFlags(MethodDescriptor2 desc, boolean weak, boolean compactByDefault,
                                             boolean includeChildren, boolean curveOK, boolean viewFilterExplicit) {
        // IGNORED from computeState is final. Otherwise viewFilterExplicit with curveOK raises the
        // result to PROFILED. A non-PROFILED filter result then replaces it, except
        // PROFILED_VIEW_FILTER_EXPLICIT, which also yields PROFILED. Example: COMPACT from
        // computeState and IGNORED from the filters gives IGNORED.
        ProfilingState result = computeState(desc, weak, compactByDefault, includeChildren, curveOK);
        if (result != ProfilingState.IGNORED) {
            if (viewFilterExplicit && curveOK)
                result = ProfilingState.PROFILED;
            ProfilingState general = classifyByFilters(desc, compactByDefault);

            if (general != ProfilingState.PROFILED) {
                if (general == ProfilingState.PROFILED_VIEW_FILTER_EXPLICIT)
                    result = ProfilingState.PROFILED;
                else {
                    return general;
                }
            }
        }
        return result;
    }

    private ProfilingState classifyByFilters(MethodDescriptor2 desc, boolean compactByDefault) {
        // The method filter decides first, and IGNORED there is returned as is; otherwise a
        // non-PROFILED class-filter result takes precedence.
        ProfilingState general;
        general = classifyByFilter(desc, compactByDefault, methodFilter);
        if (general != ProfilingState.IGNORED) {
            ProfilingState classGeneral = classifyByFilter(desc, compactByDefault, classFilter);
            if (classGeneral != ProfilingState.PROFILED) {
                return classGeneral;
            }
        }
        return general;
    }

    /**
     * The parameter shadows the methodFilter field and receives either filter. A null filter,
     * descriptor or MethodInfo, or an excluded method, imposes no restriction.
     */
    private ProfilingState classifyByFilter(MethodDescriptor2 desc, boolean compactByDefault, ProfileFilter methodFilter) {
        if (methodFilter == null) {
            return ProfilingState.PROFILED;
        }
        if (desc == null)
            return ProfilingState.PROFILED;
        MethodInfo mi = desc.getMethodInfo();
        if (mi == null) {
            return ProfilingState.PROFILED;
        }
        if (mi.isExcluded())
            return ProfilingState.PROFILED;
        String toCheck = null;
        // Class kinds with a code below 50 are matched by class name and CUMULATION_CLASS by
        // method name; any other kind has no name to match.
        if (mi.getClassType().getCode() < 50) {
            toCheck = mi.getClassName();
        } else if (mi.getClassType() == NodeKind.CUMULATION_CLASS) {
            toCheck = desc.getMethodName();
        }
        if (toCheck == null) {
            return compactByDefault ? ProfilingState.COMPACT : ProfilingState.PROFILED;
        }

        // Patterns and match options come from the given filter, and FilterMode.NONE is passed
        // instead of the visitor's filterMode.
        return ProfilingState.classify(methodFilter.getPatterns(),
                                                        toCheck, FilterMode.NONE, new Wildcards.PatternMatcher(methodFilter.getMatchOptions(),
                                                                                                             false), true);

    }

    private ProfilingState computeState(MethodDescriptor2 desc, boolean weak, boolean compactByDefault, boolean includeChildren,
                                        boolean curveOK) {
        if (desc == null || desc.getMethodInfo() == null) {
            // without any information the node is compacted into its parent
            return ProfilingState.COMPACT;
        }
        MethodInfo mi = desc.getMethodInfo();

        // Excluded methods and the cumulation, synthetic and truncated kinds are PROFILED before
        // any rule below is checked.
        if (mi.isExcluded()
                || (mi.getClassType() == NodeKind.CUMULATION_CLASS)
                || (mi.getClassType() == NodeKind.SYNTHETIC_NODE)
                || (mi.getClassType() == NodeKind.TRUNCATED_TRACES)
                ) {
            return ProfilingState.PROFILED;
        }
        // Only the compact-by-default pass compacts proxies, JSP classes when curveOK is set, and
        // native kinds that are not payload wrappers.
        if (compactByDefault &&
                (
                        isProxyClass(mi.getClassName()) ||
                                (curveOK && mi.getClassType() == NodeKind.JSP) ||
                                !isPayloadWrapper(desc)
                                        && isNativeKind(mi.getClassType())
                )) {
            return ProfilingState.COMPACT;
        }

        // Proxy methods are also compacted when unmarked, when they have no method name, or when
        // the name starts with <.
        if (
                includeChildren &&
                        isProxyClass(mi.getClassName()) &&(!mi.isMarked() ||
                        (desc.getMethodName() == null) || desc.getMethodName().startsWith("<"))
        ) {
            return ProfilingState.COMPACT;
        }

        ProfilingState result;
        boolean single = false;
        if (mi.getClassType() == NodeKind.CUMULATION_CLASS) {
            result = classifyName(desc.getMethodName(), true);
            if (result == ProfilingState.PROFILED) {
                single = classifyName(desc.getMethodName(), false) != ProfilingState.PROFILED;
            }
        } else if (isNativeKind(mi.getClassType()) || mi.getClassType() == NodeKind.SPLIT_UNFILTERED_CLASS) {
            result = ProfilingState.PROFILED;
        } else if ((jspServiceName.equals(desc.getMethodName())) && jspServiceSignature.equals(desc.getMethodSignature())) {
            result = ProfilingState.PROFILED;
        } else {
            result = classifyName(mi.getClassName(), true);
            if (result == ProfilingState.PROFILED) {
                single = classifyName(mi.getClassName(), false) != ProfilingState.PROFILED;
            }
        }
        // A class PROFILED only through a classifyName shortcut, and not by the patterns, is
        // compacted unless its descriptor is flagged or its MethodInfo is marked; weak disables
        // this rule.
        if (!weak && result == ProfilingState.PROFILED && single) {
            if (!desc.isFlagged() && !mi.isMarked()) {
                return ProfilingState.COMPACT;
            }
        }
        return result;

    }

    private ProfilingState classifyName(String name, boolean firstFilter) {
        // The shortcut needs firstFilter, no dot anywhere and a slash as the first character.
        // Example: a name of /x is PROFILED on the first pass without consulting patterns, while a
        // dotted name goes through the patterns with filterMode.
        boolean shortPath = firstFilter && (
                name.indexOf('.') == -1
                        && name.indexOf('/') == 0);
        if (
                shortPath
                        || (
                        firstFilter
                                && isProxyClass(name))) {
            return ProfilingState.PROFILED;
        }
        return ProfilingState.classify(patterns, name, filterMode, Wildcards.DEFAULT_MATCHER, false);
    }

    private static boolean isProxyClass(String name) {
        return name.startsWith("$Proxy") || name.startsWith("com.sun.proxy.");
    }

    /*
    Payload nodes whose method name has the form "C1:...1".
     */
    private static boolean isPayloadWrapper(MethodDescriptor2 desc) {
        String name = desc.getMethodName();
        MethodInfo mi = desc.getMethodInfo();
        return mi != null &&
                mi.getClassType() == NodeKind.PAYLOAD_CLASS &&
                name != null && (name.startsWith("C1:") && name.charAt(name.length()-1) == '1');
    }

    private static boolean isNativeKind(NodeKind type) {
        // Payload, split-filtered and split-JavaScript kinds are grouped here. They are PROFILED
        // in computeState when no earlier rule applies. As known parents they block COMPACT
        // children, except payload parents with an R1: or C1: method name.
        return ((type == NodeKind.PAYLOAD_CLASS) || (type == NodeKind.SPLIT_FILTERED_CLASS) || (type == NodeKind.SPLIT_JAVA_SCRIPT));
    }
}
