package com.zendeno.core.calltree;

import com.zendeno.config.filter.FilterRule;
import com.zendeno.core.comm.responses.MethodMappingProvider;
import com.zendeno.core.heap2.ClassFilterType;
import com.zendeno.core.heap2.ViewFilter;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.tree.NodeMapper;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeVisitor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies a view filter to a call tree and reports node mappings to the listener.
 */
public interface ViewFilterApplier
{
    public CallTree applyViewFilter(CallTree root, NodeMapper listener, boolean includeUnfinishedAsyncOverhead, boolean keepProcessingTime);

    /**
     * Copies the tree with the filters applied. A call into a compact class is shown only as the
     * first call from a profiled node: the calls it makes inside compact classes are merged into
     * it. Ignored classes are merged into their caller, profiled classes stay. Every node already
     * holds the time of its children, so merged nodes leave the totals as they are unless
     * recordSamples asks to add their values. Each visited node is recorded in the mapper with
     * the node that holds its data.
     *
     * @param collapse       JSP classes are compacted as well
     * @param classCategory  which library classes count as compact when no rule names them
     * @param rules          filter rules checked, in order, after the filters
     * @param viewFilter     the view filter, null for none
     * @param methodFilter   a second filter that overrides the view filter unless it finds the class profiled, null for none
     * @param expandLeaves   nodes with time of their own stay visible even where they would be merged
     */
    public static CallTreeNode2 filterTree(CallTreeNode2 tree, MethodMappingProvider methodMappingProvider, boolean collapse,
                                           FilterLevel classCategory, Iterable<? extends FilterRule> rules, ViewFilter viewFilter,
                                           ViewFilter methodFilter, NodeMapper mapper, boolean recordSamples, boolean expandLeaves) {
        CallTreeNode2 result = tree.createNode(tree.getTime(), tree.getLineNumber());
        result.copyCounts(tree);
        FilterVisitor visitor = new FilterVisitor(result, methodMappingProvider, collapse, classCategory, rules, viewFilter, methodFilter,
                mapper == null ? NodeMapper.IDENTITY : mapper, recordSamples, expandLeaves);
        tree.accept(visitor);
        return result;
    }

    /**
     * Walks the source tree and keeps the node that receives the data of the current source node.
     */
    final class FilterVisitor extends TreeVisitor {
        private final CallTreeNode2 rootNode;
        private final MethodMappingProvider methodMappingProvider;
        private final boolean collapse;
        private final FilterLevel classCategory;
        private final Iterable<? extends FilterRule> rules;
        private final ViewFilter viewFilter;
        private final ViewFilter methodFilter;
        private final NodeMapper mapper;
        private final boolean recordSamples;
        private final boolean expandLeaves;
        /** One entry per visited node: the action of its method and the node to go back to (null if the visit did not descend). */
        private final Deque<Object[]> stack = new ArrayDeque<>();
        /** Filter results depend only on the method, so they are kept per method id. */
        private final Map<Long, ClassFilterType> actions = new HashMap<>();
        private CallTreeNode2 currentNode;
        private boolean firstVisit = true;

        FilterVisitor(CallTreeNode2 rootNode, MethodMappingProvider methodMappingProvider, boolean collapse, FilterLevel classCategory,
                      Iterable<? extends FilterRule> rules, ViewFilter viewFilter, ViewFilter methodFilter, NodeMapper mapper,
                      boolean recordSamples, boolean expandLeaves) {
            this.rootNode = rootNode;
            this.currentNode = rootNode;
            this.methodMappingProvider = methodMappingProvider;
            this.collapse = collapse;
            this.classCategory = classCategory;
            this.rules = rules;
            this.viewFilter = viewFilter;
            this.methodFilter = methodFilter;
            this.mapper = mapper;
            this.recordSamples = recordSamples;
            this.expandLeaves = expandLeaves;
        }

        @Override
        public boolean preVisit(Object o) {
            CallTreeNode2 node = (CallTreeNode2)o;
            if (firstVisit) {
                // The source root is copied by filterTree; its children attach under the copy.
                firstVisit = false;
                stack.push(new Object[] {ClassFilterType.PROFILED, null});
                mapper.recordChild(node, rootNode);
                return true;
            }
            ClassFilterType parentAction = (ClassFilterType)stack.peek()[0];
            ClassFilterType action = actionFor(node.getTime());
            // A compact class is shown where a profiled node calls it; below a compact or ignored
            // node it is merged into that node.
            boolean show = action == ClassFilterType.PROFILED || action == ClassFilterType.COMPACT && parentAction == ClassFilterType.PROFILED;
            if (!show && expandLeaves && isTerminal(node)) {
                show = true;
            }
            if (show) {
                stack.push(new Object[] {action, currentNode});
                currentNode = currentNode.copyTree(node, false, CallTreeNode2.FACTORY);
            } else {
                if (recordSamples && currentNode != rootNode) {
                    currentNode.addValues(node.getValue(), node.getHitCount());
                }
                // A merged node passes its parent's action on, so a profiled node's compact callee
                // chain stays merged and a profiled node below it is shown again.
                stack.push(new Object[] {action == ClassFilterType.PROFILED ? action : parentAction == ClassFilterType.PROFILED ? ClassFilterType.COMPACT : parentAction, null});
            }
            mapper.recordChild(node, currentNode);
            return true;
        }

        @Override
        public void postVisit(Object o) {
            Object[] entry = stack.pop();
            if (entry[1] != null) {
                currentNode = (CallTreeNode2)entry[1];
            }
        }

        private static boolean isTerminal(CallTreeNode2 node) {
            // Terminal means no children, or own calls or own time not covered by the children.
            return node.getChildCount() == 0 || node.getHitCount() > node.sumCounts() || node.getValue() > node.sumValues();
        }

        private ClassFilterType actionFor(long methodId) {
            ClassFilterType action = actions.get(methodId);
            if (action == null) {
                action = classify(methodMappingProvider.getMethodIdToMethodDesc().get(methodId));
                actions.put(methodId, action);
            }
            return action;
        }

        private ClassFilterType classify(MethodDescriptor2 method) {
            ClassInfo classInfo = method == null ? null : method.getClassRef();
            // Unknown methods, native libraries and the synthetic, cumulation and truncated-trace
            // nodes are always shown.
            if (classInfo == null || classInfo.isNativeLibrary() || classInfo.getName() == null || !NodeKind.isRecordable(classInfo.getTraceMode())
                    || classInfo.getTraceMode() == NodeKind.CUMULATION_CLASS) {
                return ClassFilterType.PROFILED;
            }
            String className = classInfo.getName();
            ClassFilterType action = applyFilter(viewFilter, className);
            if (action != ClassFilterType.IGNORED) {
                ClassFilterType methodAction = applyFilter(methodFilter, className);
                if (methodAction != ClassFilterType.PROFILED) {
                    action = methodAction;
                }
            }
            if (action == ClassFilterType.PROFILED_VIEW_FILTER_EXPLICIT) {
                return ClassFilterType.PROFILED;
            }
            if (action != ClassFilterType.PROFILED) {
                return action;
            }
            if (rules != null) {
                for (FilterRule rule : rules) {
                    String name = rule.getName();
                    if (rule.getType() != null && name != null && (className.equals(name) || className.startsWith(name.endsWith(".") ? name : name + "."))) {
                        return ClassFilterType.valueOf(rule.getType().name());
                    }
                }
            }
            if (collapse && classInfo.getTraceMode() == NodeKind.JSP || classCategory != null && FilterLevel.isFiltered(className, classCategory)) {
                return ClassFilterType.COMPACT;
            }
            return ClassFilterType.PROFILED;
        }

        private static ClassFilterType applyFilter(ViewFilter filter, String className) {
            return filter == null || filter.hasNoDefinitions() ? ClassFilterType.PROFILED : filter.matchPath(className);
        }
    }
}
