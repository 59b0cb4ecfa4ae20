/*
 * Builds a filtered copy of a call tree by walking the source tree depth-first, where preVisit
 * goes to processNode and postVisit goes to finishNode. Each visited node is classified from its
 * method, looked up by node id in the heap object source, using class provenance, package filters
 * and the inclusion and exclusion rules. A node is then either merged as a child of the current
 * output node or folded into that output node. A stack of NodeState frames mirrors the walk:
 * processNode pushes one frame per node, and finishNode pops it and restores the output node the
 * frame saved. Classification results are cached per node id for the whole walk.
 * createFilteredTree is the entry point; in merge mode it copies the tree before and after
 * filtering and chains the node mappings so that final nodes lead back to the caller's nodes.
 */
package com.zendeno.core.filter;

import com.zendeno.agent.util.MatchOptions;
import com.zendeno.agent.util.collections.FifoQueue;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.calltree.ClassificationMode;
import com.zendeno.core.calltree.FilterLevel;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.snapshot.HeapObjectSource;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;

public class FilteredTreeVisitor extends TreeVisitor {
    private static final String JSP_SERVICE_METHOD_NAME = "_jspService";
    private static final String JSP_SERVICE_SIGNATURE = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    private static final int TYPE_CODE_LIMIT = 50;
    private final boolean detailed;
    private final FilterLevel aggregator;
    private final Iterable<? extends ClassificationMode.PackageFilter> packageFilters;
    private CallTreeNode currentNode;
    private final CallTreeNode rootNode;
    private final ClassSelection inclusionRules;
    private final ClassSelection exclusionRules;
    private final HeapObjectSource classIndex;
    private final NodeMapping classificationMode;
    private final boolean accumulateCounts;
    private final boolean collapseEmpty;
    private FifoQueue<NodeState> nodeStack = new FifoQueue<>();
    private ClassLookup<ClassifyResult> classCache = new ClassMap<>();
    private boolean firstVisit = true;

    /**
     * When merge is set and mode is not NONE, each copy step records into its own fresh mapping:
     * source to copy in rootMode, copy to filtered in classificationMode, and filtered to final in
     * nodeMode. Otherwise the caller's mode is passed straight to the visitor, and the visitor
     * writes its mappings there.
     */
    public static CallTreeNode createFilteredTree(CallTreeNode node, HeapObjectSource objects, boolean detailed, FilterLevel aggregator, Iterable<? extends ClassificationMode.PackageFilter> packageFilters, ClassSelection inclusionRules, ClassSelection exclusionRules, NodeMapping mode, boolean accumulateCounts, boolean merge) {
        NodeMapping rootMode = NodeMapping.NONE;
        NodeMapping classificationMode = mode;
        NodeMapping nodeMode = NodeMapping.NONE;
        if (merge) {
            if (mode != NodeMapping.NONE) {
                rootMode = NodeMapping.create();
                nodeMode = NodeMapping.create();
                classificationMode = NodeMapping.create();
            }
            node = CallTreeUtil.copyWithMapping(node, rootMode, false);
        }
        // A fresh node with the source root's id and line becomes the output root. The visitor
        // keeps it as rootNode, and samples of dropped nodes are never added to it.
        CallTreeNode result = node.createChild(node.getNodeId(), node.getLineNumber());
        // The merge flag doubles as collapseEmpty, so only merged views keep dropped leaf nodes.
        node.accept(new FilteredTreeVisitor(objects, detailed, aggregator, packageFilters, result, inclusionRules, exclusionRules, classificationMode, accumulateCounts, merge));
        if (merge) {
            result = CallTreeUtil.copyWithMapping(result, nodeMode, true);
            if (mode != NodeMapping.NONE) {
                // map the final nodes back to the nodes of the original tree
                NodeMapping mergeMode = NodeMapping.chain(nodeMode, classificationMode, rootMode);
                // Every node of the final tree is told, through the caller's mode, which original
                // nodes it came from.
                result.accept(new TreeVisitor() {
                    public void applyMergeNode(CallTreeNode current) {
                        for (CallTreeNode child : mergeMode.getSources(current)) {
                            mode.map(child, current);
                        }
                    }

                    @Override
                    public void postVisit(Object o) {
                        applyMergeNode((CallTreeNode) o);
                    }
                });
            }
        }
        return result;
    }

    private FilteredTreeVisitor(HeapObjectSource objects, boolean detailed, FilterLevel aggregator, Iterable<? extends ClassificationMode.PackageFilter> packageFilters, CallTreeNode startNode, ClassSelection inclusionRules, ClassSelection exclusionRules, NodeMapping classificationMode, boolean accumulateCounts, boolean collapseEmpty) {
        this.detailed = detailed;
        this.aggregator = aggregator;
        this.packageFilters = packageFilters;
        this.currentNode = startNode;
        this.rootNode = startNode;
        this.inclusionRules = inclusionRules;
        this.exclusionRules = exclusionRules;
        this.classIndex = objects;
        this.classificationMode = classificationMode;
        this.accumulateCounts = accumulateCounts;
        this.collapseEmpty = collapseEmpty;
    }

    public boolean processNode(CallTreeNode node) {
        NodeState state;
        // The first node visited is the source root. It gets an all-PROFILED result with no method
        // and no saved output node, so finishNode leaves currentNode alone and no mapping is
        // recorded for it.
        if (firstVisit) {
            firstVisit = false;
            state = new NodeState(new ClassifyResult(null, ClassificationMode.PROFILED, ClassificationMode.PROFILED, ClassificationMode.PROFILED), null);
        } else {
            // previous is the classification of the parent on the walk, because the parent's frame
            // is the last one pushed.
            ClassifyResult previous = nodeStack.isEmpty() ? null : nodeStack.peek().state;
            ClassifyResult result = resolveState(node.getNodeId());
            // The parent counts as profiled unless its view mode is not PROFILED, its class is a
            // payload class whose method name is null or has neither prefix, or its class kind is
            // one of the filtered kinds. A parent without a method, such as the root, always
            // counts as profiled.
            int parentProfiled = 1;
            if (previous != null && previous.method != null) {
                MethodInfo2 prevMethod = previous.method;
                if (previous.viewMode != ClassificationMode.PROFILED) {
                    parentProfiled = 0;
                } else if (prevMethod.getClassData() != null) {
                    if (prevMethod.getClassData().getProvenance() == NodeKind.PAYLOAD_CLASS) {
                        if (prevMethod.getMethodName() == null || !prevMethod.getMethodName().startsWith("R1:") && !prevMethod.getMethodName().startsWith("C1:")) {
                            parentProfiled = 0;
                        }
                    } else if (isFilteredClassKind(prevMethod.getClassData().getProvenance())) {
                        parentProfiled = 0;
                    }
                }
            }
            // modeFor picks the alternate mode when the line number is special and the default
            // mode otherwise.
            ClassificationMode mode = result.modeFor(node.getLineNumber());
            // compact nodes are only kept directly below a profiled parent
            int include = mode != ClassificationMode.PROFILED && (mode != ClassificationMode.COMPACT || parentProfiled == 0) ? 0 : 1;
            // A node that passed the mode test is still dropped if its parent has no method, it is
            // not PROFILED itself, and no descendant is profiled. For example, a COMPACT node
            // directly under the root with only COMPACT descendants is dropped.
            if (include != 0) {
                include = previous != null && previous.method != null || mode == ClassificationMode.PROFILED || hasProfiledDescendant(node, false) ? 1 : 0;
            }
            // In collapse mode a dropped node is kept anyway if it is a leaf or if its own count
            // or value exceeds its total.
            if (include == 0 && collapseEmpty && isCollapsible(node)) {
                include = 1;
            }
            if (include != 0) {
                // The frame saves the current output node so that finishNode can step back up
                // after the kept node's subtree is done.
                state = new NodeState(result, currentNode);
                currentNode = currentNode.mergeChild(node, false);
            } else {
                // A dropped node's samples are added to the nearest kept output node, except the
                // root. Its children are then visited with currentNode unchanged, so they attach
                // to that same output node.
                if (currentNode != rootNode) {
                    currentNode.onChildAdded(node);
                    if (accumulateCounts) {
                        currentNode.addSample(node.getValue(), node.getSampleCount());
                    }
                }
                state = new NodeState(result, null);
            }
            // Every non-root source node is mapped to the output node that received it, which is
            // either its own copy or the ancestor that absorbed it.
            classificationMode.map(node, currentNode);
        }
        nodeStack.push(state);
        return true;
    }

    private static boolean isCollapsible(CallTreeNode node) {
        // True for leaves and for nodes whose own count or value is greater than their recorded
        // total.
        return node.getChildCount() == 0 || node.getSampleCount() > node.getTotalCount() || node.getValue() > node.getTotalValue();
    }

    /**
     * Scans the whole subtree recursively and stops at the first child that has a method and
     * counts as profiled. The profiled flag is passed down, so once a child is PROFILED, any
     * deeper node that has a method satisfies the test.
     */
    private boolean hasProfiledDescendant(CallTreeNode node, boolean profiled) {
        if (node != null) {
            for (int i = 0; i < node.getChildCount(); i++) {
                CallTreeNode child = node.getChild(i);
                ClassifyResult childResult = resolveState(child.getNodeId());
                boolean childProfiled = profiled || childResult.modeFor(child.getLineNumber()) == ClassificationMode.PROFILED;
                if (childResult.method != null && childProfiled || hasProfiledDescendant(child, childProfiled)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds three modes for each node id and caches them. The default mode checks names only. The
     * alternate mode is the same but is forced to PROFILED when detailed is set. The view mode
     * also checks payload and proxy classes. Ids without a method, or a missing lookup, get an
     * all-PROFILED result with a null method, and that result is cached too.
     */
    private ClassifyResult resolveState(long nodeId) {
        ClassifyResult result = classCache.get(nodeId);
        if (result == null) {
            ClassLookup lookup = classIndex.getObjects();
            MethodInfo2 method = lookup == null ? null : (MethodInfo2) lookup.get(nodeId);
            if (method != null) {
                result = new ClassifyResult(method,
                        resolveMode(method, false, false, true, detailed, false),
                        resolveMode(method, false, false, true, detailed, true),
                        resolveMode(method, false, true, true, detailed, false));
            } else {
                result = new ClassifyResult(null, ClassificationMode.PROFILED, ClassificationMode.PROFILED, ClassificationMode.PROFILED);
            }
            classCache.put(nodeId, result);
        }
        return result;
    }

    /**
     * Only frames of kept nodes carry an output node, so a dropped node's finish leaves
     * currentNode where it was.
     */
    public void finishNode(CallTreeNode node) {
        NodeState state = nodeStack.pop();
        if (state.node != null) {
            currentNode = state.node;
        }
    }

    /**
     * Checks run in a fixed order. A null method or null class data gives COMPACT, and a
     * cumulation class gives PROFILED. With checkPayload, proxy classes, JSP classes when
     * detailed, and filtered kinds that are not synthetic payloads give COMPACT. With checkName,
     * proxy classes without a display name, or with a null or "<"-prefixed method name, give
     * COMPACT.
     */
    private ClassificationMode classifyMethod(MethodInfo2 method, boolean skipCompact, boolean checkPayload, boolean checkName, boolean detailed) {
        if (method != null && method.getClassData() != null) {
            ClassData data = method.getClassData();
            if (data.getProvenance() == NodeKind.CUMULATION_CLASS) {
                return ClassificationMode.PROFILED;
            }
            if (checkPayload && (isProxyClass(data.getClassName()) || detailed && data.getProvenance() == NodeKind.JSP || !isSyntheticPayload(method) && isFilteredClassKind(data.getProvenance()))) {
                return ClassificationMode.COMPACT;
            }
            if (checkName && isProxyClass(data.getClassName()) && (!data.hasDisplayName() || method.getMethodName() == null || method.getMethodName().startsWith("<"))) {
                return ClassificationMode.COMPACT;
            }
            String methodName = method.getMethodName();
            ClassificationMode mode;
            int flag;
            if (data.getProvenance() == NodeKind.CUMULATION_CLASS) {
                mode = classifyName(methodName, true);
                if (mode == ClassificationMode.PROFILED) {
                    flag = classifyName(methodName, false) != ClassificationMode.PROFILED ? 1 : 0;
                } else {
                    flag = 0;
                }
            } else if (!isFilteredClassKind(data.getProvenance()) && data.getProvenance() != NodeKind.SPLIT_UNFILTERED_CLASS) {
                // The servlet service method with the request and response signature is always
                // PROFILED when its class is not of a filtered kind.
                if ("_jspService".equals(methodName) && "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V".equals(method.getMethodSignature())) {
                    mode = ClassificationMode.PROFILED;
                    flag = 0;
                } else {
                    mode = classifyName(data.getClassName(), true);
                    if (mode == ClassificationMode.PROFILED) {
                        // flag is set when the strict check says PROFILED but the package filters
                        // alone do not, for example for a slash-prefixed name with no dot.
                        flag = classifyName(data.getClassName(), false) != ClassificationMode.PROFILED ? 1 : 0;
                    } else {
                        flag = 0;
                    }
                }
            } else {
                mode = ClassificationMode.PROFILED;
                flag = 0;
            }
            // Such a name-only PROFILED is demoted to COMPACT unless skipCompact is set, the
            // method is explicit, or the class has a display name.
            if (!skipCompact && mode == ClassificationMode.PROFILED && flag != 0 && !method.isExplicit() && !data.hasDisplayName()) {
                return ClassificationMode.COMPACT;
            }
            return mode;
        }
        return ClassificationMode.COMPACT;
    }

    private ClassificationMode classifyName(String name, boolean strict) {
        if (strict) {
            // 46 and 47 are the character codes of '.' and '/', so this matches a name that starts
            // with a slash and contains no dot.
            boolean isNativeForm = name.indexOf(46) == -1 && name.indexOf(47) == 0 ? true : false;
            if (isNativeForm) {
                return ClassificationMode.PROFILED;
            }
            if (isProxyClass(name)) {
                return ClassificationMode.PROFILED;
            }
        }
        // Non-strict calls, and strict calls that hit no shortcut, are decided by the package
        // filters at the aggregator level.
        return ClassificationMode.match(packageFilters, name, aggregator, MatchOptions.DEFAULT, false);
    }

    private static boolean isProxyClass(String name) {
        return name.startsWith("$Proxy") || name.startsWith("com.sun.proxy.");
    }

    private static boolean isSyntheticPayload(MethodInfo2 method) {
        String methodName = method.getMethodName();
        // The prefix check guarantees a name of at least three characters, so the last-character
        // read cannot go out of range.
        return method.getClassData().getProvenance() == NodeKind.PAYLOAD_CLASS && methodName != null && methodName.startsWith("C1:") && methodName.charAt(methodName.length() - 1) == '1';
    }

    private static boolean isFilteredClassKind(NodeKind kind) {
        return kind == NodeKind.PAYLOAD_CLASS || kind == NodeKind.SPLIT_FILTERED_CLASS || kind == NodeKind.SPLIT_JAVA_SCRIPT;
    }

    /**
     * Inclusion rules are checked first. An IGNORED inclusion result is returned without
     * consulting the exclusion rules. Otherwise any exclusion result other than PROFILED wins; for
     * example, inclusion PROFILED and exclusion IGNORED gives IGNORED.
     */
    private ClassificationMode resolveViewFilterMode(MethodInfo2 method) {
        ClassificationMode mode = matchRule(method, inclusionRules);
        if (mode != ClassificationMode.IGNORED) {
            ClassificationMode excluded = matchRule(method, exclusionRules);
            if (excluded != ClassificationMode.PROFILED) {
                return excluded;
            }
        }
        return mode;
    }

    /**
     * A null rule, a null method, or a class that yields no name gives PROFILED, which leaves the
     * other modes unchanged. The class name is matched when the provenance code is below 50, and
     * the method name is matched for cumulation classes.
     */
    private ClassificationMode matchRule(MethodInfo2 method, ClassSelection rule) {
        if (rule != null && method != null) {
            ClassData data = method.getClassData();
            String name = null;
            if (data != null && data.getProvenance().getCode() < 50) {
                name = data.getClassName();
            } else if (data != null && data.getProvenance() == NodeKind.CUMULATION_CLASS) {
                name = method.getMethodName();
            }
            if (name != null) {
                return ClassificationMode.match(rule.getFilters(), name, FilterLevel.NONE, new MatchOptions.Settings(rule.getMatchMode(), false), true);
            }
        }
        return ClassificationMode.PROFILED;
    }

    /**
     * An IGNORED result from classifyMethod is returned unchanged. Otherwise forceProfiled with
     * detailed lifts the mode to PROFILED, and then any non-PROFILED view-rule result replaces it,
     * with the explicit view-filter mode mapped to plain PROFILED.
     */
    private ClassificationMode resolveMode(MethodInfo2 method, boolean skipCompact, boolean checkPayload, boolean checkName, boolean detailed, boolean forceProfiled) {
        ClassificationMode mode = classifyMethod(method, skipCompact, checkPayload, checkName, detailed);
        if (mode != ClassificationMode.IGNORED) {
            if (forceProfiled && detailed) {
                mode = ClassificationMode.PROFILED;
            }
            ClassificationMode viewMode = resolveViewFilterMode(method);
            if (viewMode != ClassificationMode.PROFILED) {
                if (viewMode == ClassificationMode.PROFILED_VIEW_FILTER_EXPLICIT) {
                    return ClassificationMode.PROFILED;
                }
                return viewMode;
            }
        }
        return mode;
    }

    @Override
    public void postVisit(Object o) {
        finishNode((CallTreeNode) o);
    }

    @Override
    public boolean preVisit(Object o) {
        return processNode((CallTreeNode) o);
    }

    /**
     * Holds the visited node's classification, which its children read as previous, and the output
     * node to restore, which is null for the root and for dropped nodes.
     */
    private static class NodeState {
        private final ClassifyResult state;
        CallTreeNode node;

        public NodeState(ClassifyResult state, CallTreeNode node) {
            this.state = state;
            this.node = node;
        }
    }

    /**
     * Holds the method and its three modes; a null method means no method was found for the node
     * id.
     */
    private static class ClassifyResult {
        MethodInfo2 method;
        private ClassificationMode defaultMode;
        private ClassificationMode alternateMode;
        ClassificationMode viewMode;

        public ClassifyResult(MethodInfo2 method, ClassificationMode defaultMode, ClassificationMode alternateMode, ClassificationMode viewMode) {
            this.method = method;
            this.defaultMode = defaultMode;
            this.alternateMode = alternateMode;
            this.viewMode = viewMode;
        }

        public ClassificationMode modeFor(short lineNumber) {
            if (CallTreeNode.isSpecialLine(lineNumber)) {
                return alternateMode;
            }
            return defaultMode;
        }
    }
}
