/*
 * Swing tree node that wraps one core call tree node and turns it into label text, icons,
 * tooltips, percentages and export attributes for the call tree views. Method and class data are
 * looked up lazily from the view's session manager through resolveMethod, and resolve also marks
 * siblings that share method, class and line as matched. appendLabel builds the label into a
 * StringBuilder and stores the style spans for the styled renderer, while cachedText keeps the
 * plain label for search. Percentages divide the node's value or sample count, as the view
 * chooses, by the root or parent subtree total. A node without a core node serves as the model
 * root.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.quicksearch.SearchTextSource;
import com.welneria.framework.gui.styledtext.StyleSpan;
import com.welneria.framework.gui.styledtext.StyledTextSource;
import com.welneria.framework.gui.treemap.TreeMapLevel;
import com.welneria.framework.util.StringUtils;
import com.google.common.base.Joiner;
import com.zendeno.core.calltree.CallNode;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ClassDataSource;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.core.util.callsite.NodeAnnotation;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.calltree.MethodTreeNode;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.calltree.TextInvalidatable;
import com.zendeno.frontend.probehotspot.HotSpotNode;
import com.zendeno.frontend.tree.action.TreeTextSource;
import com.zendeno.frontend.treeview.TreeViewMode;
import com.zendeno.frontend.widgets.JumpToSiteItem;
import com.zendeno.frontend.widgets.StackFrameRenderer;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.PercentageBarSettings;
import com.zendeno.view.config.option.PercentageBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree node for the CallTreeModel.
 */
public class CallTreeNode extends MethodTreeNode implements SearchTextSource, StyledTextSource,
    TreeTextSource, TextInvalidatable, Comparable<Object>
{
    /**
     * Icon factory shared by all nodes; getIcon uses it when there is no labelled, moved-value or
     * custom icon.
     */
    private static final NodeFactory iconRenderer = new NodeFactory();
    /**
     * Read once from a system property; when true, the self size attribute uses the infix inherent
     * instead of self.
     */
    private static final boolean legacySelfName = Boolean.getBoolean("zendeno.legacySelfName");
    private static final Icon ancestorIcon
            = IconLoader.load("incoming_equivalent_ancestor_16.png");
    public static final String WITHOUT_CPU_RECORDING_LABEL = "without CPU recording";
    public static final String FILTERED_STACK_LABEL = "filtered call stacks";

    /**
     * Core node supplying value, sample count, node id, line number and call site detail; it is
     * null for the model root.
     */
    private com.zendeno.core.calltree.CallTreeNode callNode;
    private AbstractCallTreeView view;
    private CallTreeModel model;
    /**
     * Text returned by toString; resetLabel sets it to a fixed placeholder, and invalidateText
     * sets it to null.
     */
    protected String label;
    /**
     * Set when this node shares method, class and line with a sibling; a matched node's label
     * includes the arguments.
     */
    protected boolean matched;
    protected MethodInfo2 methodInfo;
    protected ClassData classInfo;
    /**
     * Set by resolve once all checks pass, so later calls return at once.
     */
    protected boolean resolved = false;
    protected boolean flagged = false;
    private boolean highlighted = false;
    /**
     * Plain label filled by getCachedText on first use and returned unchanged after that.
     */
    protected String cachedText;
    /**
     * Style spans produced by the last appendLabel call; the previous spans are passed back into
     * the renderer.
     */
    private List<StyleSpan> styleSpans;

    /**
     * Create a new CallTreeNode.
     *
     */
    public CallTreeNode(com.zendeno.core.calltree.CallTreeNode callNode, CallTreeModel model) {
        this.callNode = callNode;
        this.model = model;
        if (model != null) {
            this.view = model.getView();
        }
        initialize();
        // In tree map mode the display data starts with the core node's value; the root has no
        // core node, so its value is not set here.
        if (isTreeMapMode() && callNode != null) {
            getDisplayData().value = callNode.getValue();
        }
    }

    public PercentageBarSettings getPercentageSettings() {
        return view.getTableSpec();
    }

    @Override
    public Icon getStatusIcon() {
        // A node with call site detail shows the call site icon unless its site icon is the
        // combined call and execution site icon; otherwise recursion is checked before merged
        // stacks.
        if (getCallSite() != null && getSiteIcon() != NodeIcons.callAndExecutionSiteIcon) {
            return NodeIcons.callSiteIcon;
        }
        if (getCallNode() instanceof CallNode) {
            CallNode cn = (CallNode)getCallNode();
            if (cn.getRecursionCount() > 0) {
                return NodeIcons.recursionIcon;
            }
            if (cn.getMergedStackCount() > 1) {
                return NodeIcons.mergedStacksIcon;
            }
        }
        return null;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public String getSearchText() {
        return getCachedText();
    }

    @Override
    public void setParent(MutableTreeNode parent) {
        super.setParent(parent);
        if (isTreeMapMode()) {
            // The tree map level is the node's depth, so a direct child of the root (path length
            // 2) gets level 1; the level is recomputed each time the node is re-parented.
            getDisplayData().level = new TreeMapLevel(getPath().length - 1);
        }
    }

    /**
     * Return the tooltip text for this call tree node.
     *
     * @return the tooltip text for this call tree node
     */
    @Override
    public String getTooltipText() {
        StringBuilder sb = new StringBuilder();
        // A node that cannot be resolved shows a fixed error text instead of its label.
        if (!resolve()) {
            return "<error>";
        }
        appendLabel(sb, false);
        return sb.toString();
    }

    @Override
    public List<StyleSpan> getStyleSpans() {
        return styleSpans;
    }

    /**
     * Reset the label and refresh the model.
     */
    @Override
    public void refresh() {
        // The label is reset before the model is told the node changed, so listeners see the reset
        // label.
        resetLabel();
        this.model.nodeChanged(this);
    }

    /**
     * Resolve the method and class information for this node.
     *
     * @return whether this node could be resolved
     */
    public boolean resolve() {
        // Only success is remembered; each failure stores a reason in label and the checks run
        // again on the next call.
        if (resolved) {
            return true;
        }
        if (callNode == null) {
            label = "root note";
            return false;
        }
        resolveMethod();
        // An unknown method id still returns true, but resolved stays false, so the lookup is
        // tried again on the next call.
        if (methodInfo == null) {
            return true;
        }
        // Synthetic and native methods skip the class, parent and sibling checks.
        if (methodInfo.isSynthetic() || methodInfo.isNativeMethod()) {
            // ignore
        } else {
            if (classInfo == null) {
                label = "unknown class";
                return false;
            }
            if (this.parent == null) {
                label = "node without parent";
                return false;
            }
            // This step walks the parent's children, which is why a node without a parent fails
            // above.
            propagateExpansion();
        }
        resolved = true;
        return true;
    }

    /**
     * Find the child node corresponding to the given call node.
     *
     * @param child a call node
     * @return a tree node
     */
    public CallTreeNode findChild(com.zendeno.core.calltree.CallTreeNode child) {
        // Returns the first child whose core node has the same key as the given node, or null;
        // children that are not CallTreeNodes are skipped.
        if (children == null) {
            return null;
        }
        CallTreeNode result = null;
        for (Object o : children) {
            CallTreeNode node = asCallNode(o);
            if (node != null && node.getCallNode().sameKey(child)) {
                result = node;
                break;
            }
        }
        return result;
    }

    /**
     * Find all child nodes that match the given filter item.
     *
     * @param filterItem a filter expression
     * @param isLast whether the filter item is the last one in the path
     * @return the nodes
     */
    public List<CallTreeNode> findMatchingChildren(ObjectLocation filterItem, boolean isLast) {
        if (children == null) {
            return Collections.emptyList();
        }
        Iterator<?> it = children.iterator();
        List<CallTreeNode> result = new ArrayList<>();
        while (it.hasNext()) {
            CallTreeNode node = asCallNode(it.next());
            if (node == null) {
                continue;
            }
            short callLine = filterItem.getLineNumber();
            if (isLast && callLine < 0 && node.getCallNode().getNodeId() == filterItem.getAddress()) {
                // nodes without a line number come first
                if (node.getCallNode().getLineNumber() == 0) {
                    result.add(0, node);
                } else {
                    result.add(node);
                }
                continue;
            }
            // Other matches are inserted at the front, so children found later end up before those
            // found earlier.
            if (node.getCallNode().matchesKey(filterItem)) {
                result.add(0, node);
            }
        }
        return result;
    }


    /**
     * Unlike getCachedText, this builds the label again on every call and also replaces the stored
     * style spans.
     */
    public String getPlainText() {
        StringBuilder sb = new StringBuilder();
        appendLabel(sb, false);
        return sb.toString();
    }

    private CallTreeNode asCallNode(Object o) {
        if (o instanceof CallTreeNode) {
            return (CallTreeNode)o;
        }
        return null;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public com.zendeno.core.calltree.CallTreeNode getCallNode() {
        return callNode;
    }

    @Override
    public ClassData getClassInfo() {
        // Class data comes only from the method lookup; if methodInfo is already set,
        // resolveMethod returns early and classInfo keeps its value.
        if (classInfo == null) {
            resolveMethod();
        }
        return classInfo;
    }

    @Override
    public MethodInfo2 getMethodInfo() {
        if (methodInfo == null) {
            resolveMethod();
        }
        return methodInfo;
    }

    @Override
    protected ProfileSource getRecordingCache() {
        return view.getSessionManager();
    }


    @Override
    protected AggregationLevel getDataCache() {
        return view.getAggregationLevel();
    }

    public boolean isMatched() {
        return matched;
    }

    public void setCallNode(com.zendeno.core.calltree.CallTreeNode callNode) {
        this.callNode = callNode;
        // throw away cached label
        resetLabel();
    }

    public long getTotalValue() {
        if (callNode == null) {
            return 0;
        }
        return callNode.getValue();
    }

    public long getCount() {
        if (callNode == null) {
            return 0;
        }
        return callNode.getSampleCount();
    }

    /**
     * Return the self value for this node.
     *
     * @return the self value for this node
     */
    public long getSelfValue() {
        // Self value is the node's value minus the values of its CallTreeNode children; 100 with
        // children of 60 and 25 gives 15. Nodes without a core node, or whose core node has a
        // dummy child, report 0.
        if (callNode == null || callNode.hasDummyChild()) {
            return 0;
        }
        long total = getCallNode().getValue();
        int count = getChildCount();
        for (int i=0; i<count; i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof CallTreeNode) {
                CallTreeNode cn = (CallTreeNode)child;
                long value = cn.getCallNode().getValue();
                // A negative child value is printed to standard error and is still subtracted.
                if (value < 0) {
                    System.err.println("child value is negative ("+value+")");
                }
                total -= value;
            }
        }
        return total;
    }

    /**
     * Compares line number, class id and method name against this node's resolved data. On the
     * first match, matched is set, the label is reset, and if the node is resolved and the view
     * allows updates, nodeChanged is queued on the Swing event thread.
     */
    public boolean matchesMethod(String methodName, Long classId, short lineNumber) {
        resolveMethod();
        if (methodInfo == null || classInfo == null
                || getLineNumber2() != lineNumber
                || classInfo.getClassId() != classId
                || !methodInfo.getMethodName().equals(methodName))
        {
            return false;
        }
        if (!matched) {
            matched = true;
            resetLabel();
            if (resolved && canUpdateOnLoad()) {
                // The change notice is queued through invokeLater rather than sent directly from
                // this call.
                SwingUtilities.invokeLater(() -> model.nodeChanged(this));
            }
        }
        return true;
    }

    /**
     * Clears the label here and, through recursion, in every invalidatable descendant; each node
     * notifies the model only if its own label had been set.
     */
    @Override
    public void invalidateText() {
        boolean wasSet = label != null;
        label = null;
        int count = getChildCount();
        for (int i=0; i<count; i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof TextInvalidatable) {
                ((TextInvalidatable)child).invalidateText();
            }
        }
        if (wasSet) {
            model.nodeChanged(this);
        }
    }

    public String getCachedText() {
        if (cachedText == null) {
            StringBuilder sb = new StringBuilder();
            appendLabel(sb, false);
            cachedText = sb.toString();
        }
        return cachedText;
    }

    @Override
    public String toString() {
        // A null label, as left by invalidateText, is refilled through resetLabel before it is
        // returned.
        if (label == null) {
            resetLabel();
        }
        return label;
    }

    /**
     * Test whether this is a root level node.
     *
     * @return whether this is a root level node
     */
    protected boolean isRootLevel() {
        // True for a node with node id 0 that sits directly under the root, that is, whose parent
        // has no parent.
        return callNode != null && callNode.getNodeId() == 0
                && getParent() != null && getParent().getParent() == null;
    }


    protected void appendLabel(StringBuilder sb, boolean verbose) {
        // Labelled items supply their own text, and the rest of the rendering is skipped.
        if (callNode instanceof LabelledItem) {
            sb.append(((LabelledItem)callNode).getLabel());
            return;
        }
        // Without method or class data, or for an unrecorded class, the view supplies a generic
        // label and is told whether the node is at the top level.
        if (methodInfo == null || classInfo == null
                || classInfo.getProvenance() == NodeKind.UNRECORDED)
        {
            sb.append(getView().getNodeLabel(getParent() == null || getParent().getParent() == null));
            return;
        } else if (classInfo != null && classInfo.getProvenance() == NodeKind.FILTERED_STACK) {
            sb.append(FILTERED_STACK_LABEL);
            return;
        }
        AggregationLevel rc = view.getAggregationLevel();
        PercentageBarSettings splitMode = getPercentageSettings();
        // Fully qualified names are used when there are no settings, when the settings ask for
        // them, when the class differs from the parent's, or when verbose; classInfo is non-null
        // here, which isSameCallerAsParent relies on.
        boolean alwaysFqNames = splitMode == null || splitMode.isAlwaysShowFqn()
                || !isSameCallerAsParent() || verbose;
        // Arguments are shown when the settings ask for them, when the node is matched, or when
        // verbose.
        boolean alwaysArguments = splitMode != null && splitMode.isAlwaysShowSignature()
                || matched || verbose;

        short lineNumber = getLineNumber2();
        boolean verbose2 = isAggregated();

        // The previous spans are kept because the renderer call replaces styleSpans and the call
        // site part below passes the old spans on.
        List<StyleSpan> oldSpans =  styleSpans;
        styleSpans = StackFrameRenderer.renderFrameUsingInto(
                new StackFrameRenderer.RenderOptions()
                        .setKind(rc)
                        .setPrefixSeparator(alwaysFqNames)
                        .setIncludeArguments(alwaysArguments)
                        .setVerbose(verbose2)
                        .setStyled(true)
                        .setShowMore(true)
                        .setHideReset(((SessionFrame)view.getFrontend()).getController().canResetSplitCounters()),
                sb, classInfo, methodInfo, lineNumber,
                view.getSessionManager(), styleSpans);
        if (isExceptionalRun()) {
            // The exceptional run tag depends on the line number: -4 and -5 get fixed texts, -6
            // down to -505 get text from appendExceptionalRun (which adds nothing in this class),
            // and any other value adds no tag.
            if (lineNumber == -4) {
                sb.append(" {[current exceptional run]:f:(128,128,128)}");
            } else if (lineNumber == -5) {
                sb.append(" {[merged exceptional runs]:f:(128,128,128)}");
            } else if (lineNumber >= -505 && lineNumber <= -6) {
                sb.append(" {[exceptional run");
                appendExceptionalRun(sb);
                sb.append("]:f:(128,128,128)}");
            }
        }
        NodeAnnotation callSite = getCallSite();
        // Call sites are listed as #n separated by commas, with a plural label when there is more
        // than one; sites 12 and 40 give "call sites: #12, #40".
        if (callSite != null) {
            sb.append(" - ");
            styleSpans = StackFrameRenderer
                    .appendLabel(sb, new JumpToSiteItem(callSite), styleSpans, true, verbose2, oldSpans);
            sb.append(" {[call site");
            if (callSite.getCount() > 1) {
                sb.append("s");
            }
            sb.append(StyledLabelUtil.escape(": "));

            for (int i=0; i<callSite.getCount(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                int lineNumber2 = callSite.getSiteAt(i);
                sb.append('#');
                sb.append(lineNumber2);
            }
            sb.append("]:f:(128,128,128)}");
        }
    }

    protected boolean isAggregated() {
        return false;
    }

    private NodeAnnotation getCallSite() {
        return this.callNode != null ? this.callNode.getDetail() : null;
    }

    protected void appendExceptionalRun(StringBuilder sb) {
        // do nothing by default
    }

    /**
     * Resets the cached label.
     */
    protected void resetLabel() {
        label = "unknown";
    }

    /**
     * Returns the percentage of the root or parent total as a string.
     *
     * @return the percentage as a string
     */
    protected String getPercentText() {
        // The dot is replaced with the configured decimal separator; 37.5 becomes 37,5 when that
        // separator is a comma.
        return String.valueOf(getPercent()).replace('.', Dimens.DECIMAL_SEPARATOR);
    }

    /**
     * Returns the percentage of the root or parent total. For root level
     * nodes, 0 is returned.
     *
     * @return the percentage
     */
    public float getPercent() {
        if (callNode == null || isRootLevel()) {
            return 0;
        }
        PercentageBarSettings splitMode = getPercentageSettings();
        long total;
        // The base is the root's subtree total unless the settings ask for the parent as the base.
        if (splitMode == null || splitMode.getPercentageBase() != PercentageBase.PARENT) {
            total = ((CallTreeNode)getModel().getRoot()).getSubtreeTotal();
        } else {
            total = ((CallTreeNode)parent).getSubtreeTotal();
        }
        long value = getNodeTotal();
        float percent;
        // A zero total, or a value equal to the total, gives 100. Otherwise the value is rounded
        // to one decimal and capped at 100, so 123 of 400 gives round(307.5) = 308, which becomes
        // 30.8.
        if (total == 0 || total == value) {
            percent = 100f;
        } else {
            percent = Math.min(100, 1f * Math.round(1000f * value / total) / 10f);
        }
        return percent;
    }

    protected long getNodeTotal() {
        return valueOfNode(callNode);
    }

    protected CallTreeModel getModel() {
        return model;
    }

    /**
     * Return the tree view this node belongs to.
     *
     * @return the tree view this node belongs to
     */
    public AbstractCallTreeView getView() {
        return view;
    }

    /**
     * matchesMethod uses this to decide whether a newly matched node gets a change notice; there
     * is none when the tree holder is updatable or the view shows a tree map.
     */
    protected boolean canUpdateOnLoad() {
        AbstractCallTreeView view = model.getView();
        if (view.getTreeHolder().isUpdatable()) {
            return false;
        }
        if (view.getDisplayMode() == TreeViewMode.TREE_MAP) {
            return false;
        }
        return true;
    }

    /**
     * A cumulation class always counts as a different caller, which forces fully qualified names;
     * otherwise the class name is compared with the parent's class name, and the parent must be a
     * CallTreeNode.
     */
    protected boolean isSameCallerAsParent() {
        if (classInfo.getProvenance() == NodeKind.CUMULATION_CLASS) {
            return false;
        }
        ClassData parentClass = ((CallTreeNode)parent).getClassInfo();
        if (parentClass == null) {
            return false;
        }
        return this.classInfo.getClassName().equals(parentClass.getClassName());
    }

    /**
     * Checks each sibling for the same method name, class id and line; a match marks the sibling
     * through matchesMethod and also marks this node, so both labels then show arguments.
     */
    private void propagateExpansion() {
        int count = parent.getChildCount();
        String methodName = methodInfo.getMethodName();
        for (int i=0; i<count; i++) {
            TreeNode child = parent.getChildAt(i);
            if (!(child instanceof CallTreeNode)) {
                continue;
            }
            CallTreeNode cn = (CallTreeNode)child;
            if (cn == this) {
                continue;
            }
            if (cn.matchesMethod(methodName, classInfo.getClassId(), getLineNumber2())) {
                this.matched = true;
            }
        }
    }

    /**
     * Return the total value used as the base for percentages.
     *
     * @return the total value of this node, or of the model or the children for the root
     */
    long getSubtreeTotal() {
        // For the root the model total is used when it is positive; otherwise the children are
        // summed, leaving out root-level ones, so children of 50 and 30 plus a root-level child of
        // 20 give 80. Other nodes return their own value or sample count.
        com.zendeno.core.calltree.CallTreeNode cn = getCallNode();
        if (cn == null) {
            if (model.getTotalValue() > 0) {
                return model.getTotalValue();
            }
            // no model total, use sum of children as fall back
            if (children == null) {
                return 0;
            }
            long total = 0;
            for (Object o : children) {
                CallTreeNode c = asCallNode(o);
                if (c != null && !c.isRootLevel()) {
                    total += valueOfNode(c.getCallNode());
                }
            }
            return total;
        }
        return valueOfNode(cn);
    }

    private long valueOfNode(com.zendeno.core.calltree.CallTreeNode node) {
        // The view decides whether percentages, totals and ordering use values or sample counts.
        return view.isValueBased() ? node.getValue() : node.getSampleCount();
    }

    private void resolveMethod() {
        if (methodInfo != null) {
            return;
        }
        SessionView manager = view.getSessionManager();
        // If there is no core node or no session manager, both fields stay null and the lookup is
        // repeated on the next call.
        if (callNode == null || manager == null) {
            return;
        }
        methodInfo = manager.getMethodById(callNode.getNodeId());
        if (methodInfo != null) {
            classInfo = methodInfo.getClassData();
        }
    }

    @Override
    public int compareTo(Object o) {
        // Orders by descending value or count, then by class name, method name and signature;
        // root-level nodes and arguments that are not CallTreeNodes sort after the others.
        if (isRootLevel() || !(o instanceof com.zendeno.frontend.calltree2.CallTreeNode)) {
            return 1;
        }
        CallTreeNode other = (CallTreeNode) o;
        if (other.isRootLevel()) {
            return -1;
        }
        boolean isValueBased = view.isValueBased();
        long otherValue = isValueBased ? other.callNode.getValue()
                : other.callNode.getSampleCount();
        long myValue = isValueBased ? callNode.getValue()
                : callNode.getSampleCount();
        // The arguments are swapped to get descending order: this node at 500 against 200 gives a
        // negative result, so 500 comes first.
        int result = Long.compare(otherValue, myValue);
        if (result != 0) {
            return result;
        }
        resolveMethod();
        other.resolveMethod();
        // When class or method data cannot be found, nodes with equal values compare as equal.
        if (classInfo == null || other.classInfo == null) {
            return 0;
        }
        result = classInfo.getClassName().compareTo(other.classInfo.getClassName());
        if (result != 0) {
            return result;
        }
        if (methodInfo == null || other.methodInfo == null) {
            return 0;
        }
        result = methodInfo.getMethodName().compareTo(other.methodInfo.getMethodName());
        if (result != 0) {
            return result;
        }
        return methodInfo.getMethodSignature().compareTo(other.methodInfo.getMethodSignature());
    }

    @Override
    public short getLineNumber2() {
        if (callNode != null) {
            return this.callNode.getLineNumber();
        } else {
            return (short)0;
        }
    }

    @Override
    public SessionConfig getSessionConf3() {
        return ((SessionFrame)view.getFrontend()).getSessionConf();
    }

    @Override
    public ClassDataSource getProfilerData() {
        return view.getSessionManager();
    }

    @Override
    protected Icon getIcon() {
        // Icon order: a labelled item's own icon, then the ancestor icon for a node with moved
        // value, then the view's custom icon, then the factory icon built from class, method and
        // line data.
        if (callNode instanceof LabelledItem) {
            Icon icon = ((LabelledItem)callNode).getIcon();
            if (icon != null) {
                return icon;
            }
        }
        if (callNode instanceof CallNode) {
            if (((CallNode)callNode).getMovedValue() > 0) {
                return ancestorIcon;
            }
        }
        Icon custom = getView().getCustomIcon(this);
        if (custom != null) {
            return custom;
        }
        return iconRenderer.createNodeIcon(getClassInfo(), getMethodInfo(), getDataCache(),
                isExceptionalRun(), getLineNumber2(), callNode, getRecordingCache());
    }

    /**
     * Returns whether this node is part of the model for a tree map.
     *
     * @return whether this node is part of the model for a tree map
     */
    @Override
    protected boolean isTreeMapMode() {
        // A node built without a model is never in tree map mode.
        return model != null && model.isTreeMap();
    }

    @Override
    protected String getValueKey() {
        return "value";
    }

    @Override
    public void fillAttributes(Map<String, String> attributes) {
        super.fillAttributes(attributes);
        com.zendeno.core.calltree.CallTreeNode cn = getCallNode();
        if (cn != null) {
            // Value, count, self size, line and percent are written only for hot spot nodes, for
            // node id 0, or when class data can be found; call sites, labelled item attributes and
            // the unrecorded or filtered flags are written for every node that has a core node.
            if (cn instanceof HotSpotNode || cn.getNodeId() == 0 || getClassInfo() != null) {
                if (view.isValueBased()) {
                    attributes.put(getValueKey(), String.valueOf(getTotalValue()));
                }
                attributes.put("count", String.valueOf(cn.getSampleCount()));
                // The self size is written only when the view is not in hotspots-only mode, under
                // a key made of the infix and the capitalized value key.
                putSizeAttribute(attributes, legacySelfName ? "inherent" : "self");
                short lineNumber = this.getLineNumber2();
                // a missing line number is reported as -1
                attributes.put("lineNumber", String.valueOf(lineNumber == 0 ? -1 : lineNumber));
                attributes.put("percent", getPercentText());
            }
            StringBuilder callSiteLabel = new StringBuilder();
            NodeAnnotation sites = cn.getDetail();
            if (sites != null && sites.getCount() > 0) {
                for (int i=0; i<sites.getCount(); i++) {
                    if (i > 0) {
                        callSiteLabel.append(",");
                    }
                    callSiteLabel.append(sites.getSiteAt(i));
                }
                attributes.put("callSites", callSiteLabel.toString());
            }
            if (cn instanceof LabelledItem) {
                ((LabelledItem)cn).addAttributes(attributes);
            }
            if (cn instanceof HotSpotNode) {
                attributes.put("unrecorded", Boolean.TRUE.toString());
            } else if (cn.getNodeId() == 0) {
                attributes.put("filtered", Boolean.TRUE.toString());
            }
        }
        if (getCallNode() instanceof CallNode) {
            CallNode node = (CallNode)getCallNode();
            int recursionCount = node.getRecursionCount();
            if (recursionCount > 0) {
                attributes.put("recursions", String.valueOf(recursionCount));
            }
            int mergedCount = node.getMergedStackCount();
            if (mergedCount > 1) {
                attributes.put("mergedStacks", String.valueOf(mergedCount));
            }
            long movedValue = node.getMovedValue();
            if (movedValue > 0) {
                // The key is moved plus the capitalized value key, so a subclass that changes
                // getValueKey renames this key along with the plain value key.
                attributes.put("moved"+StringUtils.capitalizeWords(getValueKey()),
                        String.valueOf(movedValue));
            }
            long movedCount = node.getMovedCount();
            if (movedCount > 0) {
                attributes.put("movedCount", String.valueOf(movedCount));
            }
        }
    }

    protected void putSizeAttribute(Map<String, String> attributes, String infix) {
        if (!isHotspotsEnabled()) {
            String key = infix + StringUtils.capitalizeWords(getValueKey());
            attributes.put(key, String.valueOf(getSelfValue()));
        }
    }

    @Override
    public String getTypeName() {
        // In hotspots-only mode, direct children of the root report the type hotspot.
        if (getParent().getParent() == null && isHotspotsEnabled()) {
            return "hotspot";
        }
        return super.getTypeName();
    }

    private boolean isHotspotsEnabled() {
        return model.getView().isHotspotsOnly();
    }

    public String getHint() {
        if (callNode instanceof LabelledItem) {
            return ((LabelledItem)callNode).getTooltip();
        }
        // Capped classes get an explanation; the paragraph about resetting the cap counters is
        // included only when canResetSplitCounters returns false.
        if (classInfo != null && classInfo.isCapped()) {
            return "<html>To avoid excessively large call trees, ZendeNo limits the number of call tree splits.<br><br>"
                + (((SessionFrame)getView().getFrontend()).getController().canResetSplitCounters()
                    ? ""
                    : "As a convenience, you can <b>reset the splitting cap counters</b> with the hyperlink to the left<br>" +
                        "in order to record more splits separately right away.<br><br>")
                + "For a permanently higher splitting cap, see the \"CPU profiling\" tab in the profiling settings.";
        }
        return null;
    }

    @Override
    public boolean canExpand() {
        return view.canExpandNode(this);
    }

    /**
     * When the core node is a CallNode, the result comes from appendRecursionInfo, which returns
     * true in this class; any other node returns true directly.
     */
    protected boolean appendExtras(StringBuilder sb) {
        if (getCallNode() instanceof CallNode) {
            return appendRecursionInfo(sb, (CallNode)getCallNode());
        }
        return true;
    }

    protected boolean appendRecursionInfo(StringBuilder sb, CallNode cn) {
        return true;
    }


    @Override
    public String getText(TreePath path) {
        // Split JavaScript nodes export the stack trace lines looked up by method name and joined
        // with newlines; other nodes export the verbose label with styling markup removed.
        if (hasJavaScriptTrace()) {
            String id = getMethodInfo().getMethodName();
            List<String> lines = ((SessionFrame)getView().getFrontend()).getMainPanel()
                    .getStackTraceLines(id);
            return Joiner.on('\n').join(lines);
        }
        StringBuilder buffer = new StringBuilder();
        appendLabel(buffer, true);
        return StyledLabelUtil.stripFormatting(buffer.toString());
    }

    private boolean hasJavaScriptTrace() {
        ClassData classData = getClassInfo();
        return classData != null && classData.getProvenance() == NodeKind.SPLIT_JAVA_SCRIPT;
    }

    @Override
    public TreeTextSource.Format2 getFormat(TreePath path) {
        // Uses the same test as getText, so the format always matches the exported text.
        if (hasJavaScriptTrace()) {
            return TreeTextSource.Format2.JAVA_SCRIPT_STACKTRACE;
        }
        return TreeTextSource.Format2.PLAIN;
    }

    public boolean isExpandableNode() {
        // resolve is called first to fill the method data; unknown, synthetic or native methods
        // never expand, and other nodes expand only when the tree node is not a leaf and the core
        // node has children.
        resolve();
        if (methodInfo == null || methodInfo.isSynthetic() || methodInfo.isNativeMethod()) {
            return false;
        }
        if (!isLeaf() && callNode.getChildCount() > 0) {
            return true;
        }
        return false;
    }

    public boolean isNormal() {
        // A CallNode is normal when no value was moved; any other kind of core node is normal
        // whenever present, and the root is not.
        if (callNode instanceof CallNode) {
            return ((CallNode)callNode).getMovedValue() == 0;
        }
        return callNode != null;
    }

}
