/*
 * Wraps one profiling call-tree record (CallTreeNode2) as a Swing tree node. From it the node
 * builds the styled label, icons, tooltips, percentages, sort order and export attributes.
 * resolveFrame looks up the method descriptor and class info once through the context's session
 * panel, and most other methods start from those two fields. ensureLoaded builds on that lookup
 * and marks siblings that share class, method name and line number, so their labels show
 * signatures. appendLabel writes the text and replaces the hyperlink list that getHyperlinks
 * returns. Percentages, totals and ordering all follow the context's choice between values and hit
 * counts, and most methods expect the tree model and context to be set.
 */
package com.zendeno.frontend.cpu.calltree.nodes;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.welneria.framework.gui.quicksearch.QuickSearchNode;
import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.LocalJumpsRequest;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.AggregatedNode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeIdUtil;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.tree.NodeMetrics;
import com.zendeno.core.tree.TextNode;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.ui.stats.NodeSource;
import com.zendeno.frontend.hotspots.ResidualHotSpotNode;
import com.zendeno.frontend.display.nodes.CallSiteLink;
import com.zendeno.frontend.d.display.ExecutionSiteLink;
import com.zendeno.frontend.d.display.NodeTextBuilder;
import com.zendeno.frontend.calltree.legend.BaseTreeNode;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.calltree.legend.Refreshable;
import com.zendeno.frontend.tree.action.DetailKind;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.display.units.PercentageBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree node for one call-tree entry; children are normally further CallTreeNode instances, but
 * every child loop here checks the type and skips any other node kind.
 */
public class CallTreeNode extends BaseTreeNode implements QuickSearchNode, HyperlinkContainer,
    DetailKind, Refreshable, NodeSource, ThreadTreeItem, Comparable<Object> {

    /**
     * Shared by all nodes; createIcon falls back to it only after the labeled-node icon,
     * moved-time icon and context custom icon produce nothing.
     */
    private static final ThreadTreeIconRenderer iconFactory = new ThreadTreeIconRenderer();

    /**
     * Read once when the class loads; when the system property is true, addAttributes exports the
     * own-time attribute with prefix "inherent" instead of "self".
     */
    private static final boolean legacySelfName = Boolean.getBoolean("zendeno.legacySelfName");

    /**
     * Localized labels are loaded once per class, not per node.
     */
    public final static String withoutCpuRecordingNodeLabel = CommonMessages
        .getString("without.cpu.recording.node.label");

    /**
     * appendLabel writes this label for every frame whose trace mode is FILTERED_STACK.
     */
    public final static String filteredCallStacksNodeLabel = CommonMessages
        .getString("filtered.call.stacks.node.label");

    /**
     * Receives nodeChanged repaint notifications; setTreeModel replaces it down the whole subtree.
     */
    private ThreadTreeModel treeModel;

    /**
     * Null for a root-like node; the value getters then return 0, and ensureLoaded reports
     * failure.
     */
    private CallTreeNode2 nodeData;

    /**
     * Set only at the end of a successful ensureLoaded; after that ensureLoaded returns at once
     * and matchFrame may schedule repaints.
     */
    protected boolean resolved = false;

    protected boolean expanded = false;

    /**
     * Taken from the model only in the constructor; setTreeModel leaves it unchanged.
     */
    private CallTreeContext treeContext;

    /**
     * description is the toString text: resetDescription sets it to "unknown" and invalidate
     * clears it to null. label caches buildLabel output, and nothing in this class clears it.
     */
    protected String description, label;

    /**
     * Class info of the resolved method; resolveFrame fills it together with methodInfo.
     */
    protected ClassInfo frameInfo;

    protected MethodDescriptor2 methodInfo;

    /**
     * True when a sibling has the same class id, method name and line number; appendLabel then
     * forces method signatures so the two entries can be told apart.
     */
    protected boolean duplicateMethod;

    /**
     * Hyperlinks produced by the last appendLabel run for a regular method frame.
     */
    private List<StyledLabelHyperlink> decorations;

    /**
     * A null model leaves treeContext null, so the node needs a model before anything that reads
     * the context.
     */
    public CallTreeNode(CallTreeNode2 nodeData, ThreadTreeModel model) {
        super();
        this.nodeData = nodeData;
        this.treeModel = model;
        if (model != null)
            this.treeContext = model.getOwner();
    }

    /**
     * Walks the subtree depth-first, but recursion stops at children that are not CallTreeNode.
     */
    void setTreeModel(ThreadTreeModel model) {
        this.treeModel = model;

        @SuppressWarnings("unchecked")
        Enumeration<TreeNode> children = children();
        while (children.hasMoreElements()) {
            TreeNode child = children.nextElement();
            if (child instanceof CallTreeNode) {
                CallTreeNode child2 = (CallTreeNode) child;
                child2.setTreeModel(model);
            }
        }

    }

    public ScaledViewSettings getViewSettings() {
        return treeContext.getViewSettings();
    }

    /**
     * Priority order: call-site or thread icon, then recursion, then merged stacks, then suspend;
     * null when none apply.
     */
    @Override
    public Icon getSecondaryIcon() {
        Intervals callSites = getCallSites();
        // Skips the call-site icon when the primary icon already shows call and execution sites,
        // to avoid showing it twice.
        if (callSites != null && !callSites.isEmpty() && getIcon() != NodeIcons.callAndExecutionSiteIcon) {
            return isSynthetic() ? NodeIcons.threadIcon : NodeIcons.callSiteIcon;
        }

        if (hasRecursions())
            return NodeIcons.recursionIcon;

        if (hasMergedStacks())
            return NodeIcons.mergedStacksIcon;

        if (isFlagged())
            return NodeIcons.suspendIcon;

        return null;
    }

    @Override
    public String getLabel() {
        // getMethodInfo triggers a lookup; a method that cannot be found gives an empty label
        // instead of the root label.
        if (getMethodInfo() == null)
            return "";
        return buildLabel();
    }

    @Override
    public List<StyledLabelHyperlink> getHyperlinks() {
        return decorations;
    }

    /**
     * Forces the description back to "unknown" and repaints this node alone, not its children.
     */
    @Override
    public void resetState() {
        resetDescription();
        treeModel.nodeChanged(this);
    }

    /**
     * Resolves the node's frame and marks sibling nodes for the same method.
     * 
     * @return false if the node cannot be resolved
     */
    public boolean ensureLoaded() {
        // Once resolved, later calls skip the lookup and the sibling scan entirely.
        if (resolved)
            return true;

        // Returns false without setting resolved, so every later call tries again.
        if (nodeData == null) {
            description = "root note"; //$NON-NLS-1$
            return false;
        }

        resolveFrame();

        // An unknown method returns true but leaves resolved false, so the lookup is retried on
        // the next call.
        if (methodInfo == null)
            return true;

        // Pseudo and stub methods are accepted without class info or a parent, and they never take
        // part in duplicate marking.
        if (methodInfo.isPseudoMethod() || methodInfo.isStubMethod()) {
            // skip other checks
        } else if (frameInfo == null) {
            description = "unknown class"; //$NON-NLS-1$
            return false;
        } else {
            // A parent is required because markDuplicateSiblings iterates over the parent's
            // children.
            if (parent == null) {
                description = "node without parent"; //$NON-NLS-1$
                return false;
            }

            markDuplicateSiblings();
        }

        resolved = true;

        return true;
    }

    /**
     * Returns the first child whose record matchesNode the given data, or null when there are no
     * children or no match.
     */
    public CallTreeNode findChild(CallTreeNode2 data) {
        if (children == null)
            return null;

        CallTreeNode theNode = null;
        for (Object child : children) {
            CallTreeNode node = asCallTreeNode(child);
            if (node == null)
                continue;
            if (node.getTree().matchesNode(data)) {
                theNode = node;
                break;
            }
        }
        return theNode;
    }

    /**
     * With compareAddress set and a negative line number in data, children whose method id equals
     * the address match: those with line number 0 go to the front and the rest are appended, and
     * the key test is skipped. Otherwise key matches are inserted at index 0, so two key matches A
     * then B come back as [B, A].
     */
    public List<CallTreeNode> findMatchingChildren(ObjectLocation data, boolean compareAddress) {
        if (children == null)
            return Collections.emptyList();

        Iterator<?> it = children.iterator();
        List<CallTreeNode> nodes = new ArrayList<>();

        Node: while (it.hasNext()) {
            CallTreeNode node = asCallTreeNode(it.next());
            if (node == null)
                continue;

            short lineNumber = data.getLineNumber();
            if (compareAddress && lineNumber < 0) {
                if (node.getTree().getMethodId() == data.getAddress()) {
                    if (node.getTree().getLineNumber() == 0) {
                        nodes.add(0, node);
                    } else {
                        nodes.add(node);
                    }
                    continue Node;
                }
            }

            if (node.getTree().matchesKey(data)) {
                nodes.add(0, node);
            }
        }

        return nodes;
    }

    /**
     * Builds new text on every call, unlike the cached buildLabel; both replace the decorations
     * list as a side effect.
     */
    public String buildText() {
        StringBuilder sb = new StringBuilder();
        appendText(sb, false);
        return sb.toString();
    }

    private CallTreeNode asCallTreeNode(Object child) {
        CallTreeNode node = null;
        if (child instanceof CallTreeNode) {
            node = (CallTreeNode) child;
        }
        return node;
    }

    /**
     * Plain flag kept for callers; nothing in this class reads it.
     */
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public CallTreeNode2 getTree() {
        return nodeData;
    }

    @Override
    public List<ObjectLocation> getPath() {
        return CallTreeContext.getPath(this);
    }

    /**
     * Resolves lazily; returns null when the method id is unknown to the session panel.
     */
    @Override
    public ClassInfo getNodeData() {
        if (frameInfo == null) {
            resolveFrame();
        }
        return frameInfo;
    }

    @Override
    public MethodDescriptor2 getMethodInfo() {
        if (methodInfo == null) {
            resolveFrame();
        }
        return methodInfo;
    }

    @Override
    protected SnapshotView getFilterKind() {
        return treeContext.getSessionPanel();
    }

    @Override
    public AggregationLevel getGroupKind() {
        return treeContext.getAggregationLevel();
    }

    public boolean isDuplicateMethod() {
        return duplicateMethod;
    }

    /**
     * Swaps the record and resets the description. The fields filled by resolveFrame and the
     * cached label keep their values.
     */
    public void setNodeData(CallTreeNode2 nodeData) {
        this.nodeData = nodeData;
        resetDescription();
    }

    /**
     * @return the value of the node alone
     */
    public long getSelfValue() {
        if (nodeData == null)
            return 0;
        return nodeData.getValue();
    }

    /**
     * @return the count of the node alone
     */
    public long getSelfCount() {
        if (nodeData == null)
            return 0;
        return nodeData.getHitCount();
    }

    /**
     * @return the node value minus children values
     */
    public long getInherentValue() {
        // Own value minus the children's values. Example: a value of 100 with children at 30 and
        // 50 gives 20. A hidden synthetic child subtracts its raw value instead of its self value,
        // and a terminal child makes the result 0.
        if (nodeData == null || nodeData.hasTerminalChild())
            return 0;

        long value = getTree().getValue();
        for (int i = 0, n = getChildCount(); i < n; i++) {
            Object child = getChildAt(i);
            if (child instanceof CallTreeNode) {
                CallTreeNode callChild = (CallTreeNode) child;
                long childValue = callChild.isHiddenSynthetic() ? callChild.getTree().getRawValue()
                    : callChild.getSelfValue();
                // A negative child value is only reported on standard error and is still
                // subtracted.
                if (childValue < 0)
                    System.err.println("child value is negative (" + childValue + ")");

                value -= childValue;
            }
        }
        return value;

    }

    /**
     * Called on a sibling by markDuplicateSiblings; on a match it marks this sibling as a
     * duplicate. It repaints later on the Swing thread only if the sibling is already resolved and
     * the model's owner is not busy.
     */
    public boolean matchFrame(String methodName, Long classId, short lineNumber) {
        resolveFrame();
        if (methodInfo != null && frameInfo != null && getIndent() == lineNumber
            && frameInfo.getClassId() == classId.longValue() && methodInfo.getMethodName().equals(methodName)) {
            if (!duplicateMethod) {
                duplicateMethod = true;
                resetDescription();
                if (resolved && isNotifyEnabled())
                    SwingUtilities.invokeLater(() -> treeModel.nodeChanged(CallTreeNode.this));
            }
            return true;
        }

        return false;
    }

    /**
     * A repaint fires only if description was set, so a second invalidate on the same node stays
     * silent. Children are still invalidated recursively, or reset when they only carry
     * hyperlinks.
     */
    @Override
    public void invalidate() {
        boolean refresh = description != null;
        description = null;

        for (int i = 0, n = getChildCount(); i < n; i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof Refreshable) {
                Refreshable r = (Refreshable) child;
                r.invalidate();
            } else if (child instanceof HyperlinkContainer) {
                HyperlinkContainer lc = (HyperlinkContainer) child;
                lc.resetState();
            }
        }
        if (refresh) {
            treeModel.nodeChanged(this);
        }
    }

    /**
     * Computed once and cached in label; later view-setting changes do not reach the cached
     * string.
     */
    public String buildLabel() {
        if (label == null) {
            StringBuilder sb = new StringBuilder();
            appendText(sb, false);
            label = sb.toString();
        }
        return label;
    }

    @Override
    public String toString() {
        // A cleared description becomes "unknown" here, not a rebuilt label.
        if (description == null) {
            resetDescription();
        }
        return description;
    }

    /**
     * True only for a record with method id 0 whose parent is the root, that is, the parent has no
     * parent itself.
     */
    protected boolean isTopLevel() {
        if (nodeData == null)
            return false;

        if (nodeData.getMethodId() != 0 || getParent() == null || getParent().getParent() != null)
            return false;

        return true;
    }

    /**
     * Passes the methodInfo field as it stands, so an unresolved node takes the root-label branch
     * rather than triggering a lookup.
     */
    protected final void appendText(StringBuilder sb, boolean showThreadExtra) {
        appendLabel(sb, showThreadExtra, methodInfo, treeContext.getAggregationLevel());
    }

    /**
     * Branch order: labeled data, text node, unresolved frame (root label), unrecorded frame,
     * filtered stack, and otherwise the full method text with suffixes.
     */
    public void appendLabel(StringBuilder sb, boolean showThreadExtra, MethodDescriptor2 methodInfo,
        AggregationLevel aggLevel) {
        ClassInfo frameInfo = this.frameInfo;
        if (nodeData instanceof LabeledNodeData) {
            LabeledNodeData labeled = (LabeledNodeData) nodeData;
            sb.append(labeled.getText());
        } else if (nodeData instanceof TextNode) {
            TextNode treeMapNode = (TextNode) nodeData;
            sb.append(treeMapNode.getText());
        } else if (methodInfo == null || frameInfo == null) {
            // The root-label flag is true for the root itself and for its direct children.
            sb.append(getTreeContext().getRootLabel(getParent() == null || getParent().getParent() == null));
        } else if (frameInfo.getTraceMode() == NodeKind.UNRECORDED) {
            // An unrecorded frame whose method is literally named "unrecorded" shows the root
            // label; any other name is printed as it is.
            if ("unrecorded".equals(methodInfo.getMethodName())) //$NON-NLS-1$
                sb.append(getTreeContext().getRootLabel(getParent() == null || getParent().getParent() == null));
            else
                sb.append(methodInfo.getMethodName());
        } else if (frameInfo.getTraceMode() == NodeKind.FILTERED_STACK) {
            sb.append(filteredCallStacksNodeLabel);
        } else {
            // Defaults used without view settings: class name shown, no signature, packages not
            // abbreviated.
            boolean showClassName = true, showMethodSignature = false, abbreviatePackages = false;
            ScaledViewSettings viewSettings = getViewSettings();
            if (viewSettings != null) {
                // The class name is dropped only when the user does not force full names and the
                // parent frame has the same class.
                showClassName = viewSettings.isAlwaysShowFQN() || !hasSameClassAsParent();
                showMethodSignature = viewSettings.isAlwaysShowSignature();
                abbreviatePackages = viewSettings.isShortenPackages();
            }

            showMethodSignature |= duplicateMethod;

            // showThreadExtra (tooltips) forces class name and signature and turns off package
            // abbreviation, so the tooltip always shows the full form.
            showClassName |= showThreadExtra;
            showMethodSignature |= showThreadExtra;

            abbreviatePackages &= !showThreadExtra;

            short lineNumber = getIndent();
            boolean mergedNode = isMergedNode();

            boolean abbreviateSuper = true;
            boolean linkify = true;

            // The previous hyperlink list is passed to both builder calls below.
            List<StyledLabelHyperlink> prev = this.decorations;

            SessionPanel sessionPanel = treeContext.getSessionPanel();
            boolean showSelectionOnly = ((FrontendContext) treeContext.getContext())
                .getViewState().isSelectionOnly();

            // The class-name flag is passed to setShowArguments, the merged-node flag to
            // setShowLineNumber, and the hotspot mode chooses the arrow direction.
            NodeTextBuilder.NodeTextOptions opts = new NodeTextBuilder.NodeTextOptions().setType(aggLevel)
                .setShowArguments(showClassName).setShowSignature(showMethodSignature)
                .setAbbreviatePackage(abbreviatePackages).setShowLineNumber(mergedNode)
                .setAbbreviate(abbreviateSuper).setArrowDown(treeContext.isHotspots())
                .setLinkify(linkify).setSelectionOnly(showSelectionOnly);

            this.decorations = NodeTextBuilder.appendNodeText(opts, sb, frameInfo, methodInfo,
                lineNumber, sessionPanel, prev);

            // Only collapsed nodes get a gray suffix. Line number -4 and -5 each select their own
            // message; anything from -505 to -6 selects a third message plus appendExtra.
            if (isCollapsed()) {
                if (lineNumber == -4) {
                    sb.append(" {["); //$NON-NLS-1$
                    sb.append(CommonMessages.getString("current.exceptional.run.node.label"));
                    sb.append("]:f:(128,128,128)}"); //$NON-NLS-1$
                } else if (lineNumber == -5) {
                    sb.append(" {["); //$NON-NLS-1$
                    sb.append(CommonMessages.getString("merged.exceptional.runs.node.label"));
                    sb.append("]:f:(128,128,128)}"); //$NON-NLS-1$
                } else if (lineNumber >= -505 && lineNumber <= -6) {
                    sb.append(" {["); //$NON-NLS-1$
                    sb.append(CommonMessages.getString("exceptional.run.node.label"));
                    appendExtra(sb);
                    sb.append("]:f:(128,128,128)}"); //$NON-NLS-1$
                }
            }

            Intervals callSites = getCallSites();
            if (callSites != null && !callSites.isEmpty()) {
                // Remote records, or the local jumps flag, get an execution-site link plus a gray
                // list of ids taken from the low 24 bits, for example " - … {[… : #5, #9]}";
                // otherwise a plain call-site link is appended.
                if (isRemote() || LocalJumpsRequest.LOCAL_TRACKING_JUMPS) {
                    sb.append(" - "); //$NON-NLS-1$
                    this.decorations = NodeTextBuilder.appendLink(sb,
                        new ExecutionSiteLink(callSites), this.decorations, true, mergedNode, prev);
                    sb.append(" {["); //$NON-NLS-1$
                    sb.append(CommonMessages.getString("call.sites.node.label", callSites.size()));
                    sb.append(StyledLabelUtil.escape(": ")); //$NON-NLS-1$
                    for (int i = 0; i < callSites.size(); i++) {
                        if (i > 0)
                            sb.append(", ");
                        int siteId = NodeIdUtil.low24Bits(callSites.get(i));
                        sb.append('#');
                        sb.append(siteId);
                    }
                    sb.append("]:f:(128,128,128)}"); //$NON-NLS-1$
                } else {
                    sb.append(" - "); //$NON-NLS-1$
                    this.decorations = NodeTextBuilder.appendLink(sb, new CallSiteLink(),
                        this.decorations, true, mergedNode, prev);
                }
            }
        }
    }

    /**
     * Hook for subclasses; true makes the text builder show line numbers.
     */
    protected boolean isMergedNode() {
        return false;
    }

    private Intervals getCallSites() {
        if (nodeData == null) {
            return null;
        }
        return nodeData.getCallSites();
    }

    private boolean isRemote() {
        return nodeData != null && nodeData.isOpaque();
    }

    /**
     * Hook for subclasses to add detail inside the gray suffix of the third collapsed case.
     */
    protected void appendExtra(StringBuilder sb) {
    }

    protected void resetDescription() {
        description = "unknown";
    }

    /**
     * Swaps the dot for the configured decimal separator; for example 12.5 becomes "12,5" when
     * that separator is a comma.
     */
    protected String getPercentText() {
        float percent = getPercent();
        return String.valueOf(percent).replace('.', NumberFormatter.DECIMAL_SEPARATOR);
    }

    /**
     * Excluded and hidden synthetic nodes count as 0%. The base is the parent's total in PARENT
     * mode and otherwise the total of the percent root.
     */
    public float getPercent() {
        if (nodeData == null || isExcluded() || isHiddenSynthetic()) {
            return 0;
        }

        float percent;

        long rootValue;
        ScaledViewSettings viewSettings = getViewSettings();
        PercentageBase percentBase = viewSettings == null ? null : viewSettings.getPercentageBase();
        if (percentBase == PercentageBase.PARENT) {
            CallTreeNode parent2 = (CallTreeNode) parent;
            rootValue = parent2.getTotalValue();
        } else {
            CallTreeNode percentRoot = getPercentRoot();
            rootValue = percentRoot.getTotalValue();
        }
        long value = getNodeValue();

        // A zero base or a value equal to the base gives exactly 100. Otherwise the result is
        // rounded to tenths and capped at 100; for example 1 of 3 gives round(333.3)/10 = 33.3.
        if (rootValue == 0 || rootValue == value) {
            percent = 100.0f;
        } else {
            // round to one decimal place
            percent = Math.min(100f, 1.0f * Math.round(1000f * value / rootValue) / 10f);
        }

        return percent;
    }

    /**
     * When synthetic nodes are hidden, percentages are relative to the nearest hidden synthetic
     * ancestor (or the root); otherwise to the model root.
     */
    private CallTreeNode getPercentRoot() {
        if (getTreeContext().hidesSyntheticNodes())
            return getTopmostNode();
        else
            return (CallTreeNode) getTreeModel2().getRoot();
    }

    /**
     * Climbs parents until it reaches the root or a hidden synthetic node, and includes this node
     * in the check.
     */
    protected CallTreeNode getTopmostNode() {
        if (getParent() == null || isHiddenSynthetic())
            return this;

        CallTreeNode parent2 = (CallTreeNode) getParent();
        return parent2.getTopmostNode();
    }

    protected long getNodeValue() {
        long value = getValueOf(nodeData);
        return value;
    }

    protected ThreadTreeModel getTreeModel2() {
        return treeModel;
    }

    public CallTreeContext getTreeContext() {
        return treeContext;
    }

    /**
     * Repaints from matchFrame are skipped while the owner's update state is busy.
     */
    protected boolean isNotifyEnabled() {
        return !treeModel.getOwner().getUpdateState().isBusy();
    }

    /**
     * Cumulation-class frames never count as sharing the parent's class, so their class name
     * always stays visible.
     */
    protected boolean hasSameClassAsParent() {
        if (frameInfo.getTraceMode() == NodeKind.CUMULATION_CLASS)
            return false;
        CallTreeNode parentNode = (CallTreeNode) parent;
        // Resolves the parent's frame lazily; an unresolvable parent counts as a different class.
        ClassInfo parentFrame = parentNode.getNodeData();
        if (parentFrame == null)
            return false;

        return frameInfo.getClassName().equals(parentFrame.getClassName());
    }

    /**
     * Marking is symmetric: each matching sibling flags itself through matchFrame, and this node
     * flags itself too.
     */
    private void markDuplicateSiblings() {
        int children = parent.getChildCount();
        String methodName = methodInfo.getMethodName();
        for (int i = 0; i < children; ++i) {
            TreeNode obj = parent.getChildAt(i);
            if (obj instanceof CallTreeNode) {
                CallTreeNode node = (CallTreeNode) obj;
                if (node != this && node.matchFrame(methodName, frameInfo.getClassId(), getIndent())) {
                    duplicateMethod = true;
                }
            }
        }
    }

    /**
     * A node with data returns its own value or count. The root prefers a positive model total;
     * otherwise it sums its non-excluded children.
     */
    long getTotalValue() {
        CallTreeNode2 root = getTree();
        if (root == null) {
            if (treeModel.getTotalValue() > 0)
                return treeModel.getTotalValue();

            if (children == null)
                return 0;

            long value = 0;
            for (Object child : children) {
                CallTreeNode node = asCallTreeNode(child);
                if (node == null || node.isExcluded())
                    continue;
                value += getValueOf(node.getTree());
            }
            return value;
        }
        return getValueOf(root);
    }

    /**
     * Top-level filtered entries and unrecorded frames are kept out of percentages, totals and the
     * normal sort position.
     */
    protected boolean isExcluded() {
        return isTopLevel() || isUnrecordedNode();
    }

    private long getValueOf(CallTreeNode2 node) {
        // The context chooses between accumulated values and hit counts for every total and
        // percentage.
        long value = getTreeContext().showsValues() ? node.getValue() : node.getHitCount();
        return value;
    }

    /**
     * Stops once methodInfo is known; a failed lookup leaves both fields null, so the lookup is
     * repeated on each later call.
     */
    protected void resolveFrame() {
        if (methodInfo != null)
            return;

        SessionPanel sessionPanel = treeContext.getSessionPanel();
        if (nodeData == null || sessionPanel == null)
            return;

        methodInfo = sessionPanel.findMethodDesc(nodeData.getMethodId());
        if (methodInfo != null)
            this.frameInfo = methodInfo.getClassInfo();
    }

    /**
     * Non-CallTreeNode objects and excluded nodes sort last. The rest sort by descending value or
     * count: counts 10 and 4 give compare(4, 10) = -1, so the 10 node comes first. Ties go to
     * compareFrames.
     */
    @Override
    public int compareTo(Object o) {
        if (!(o instanceof CallTreeNode)) {
            return 1;
        }
        boolean special1 = isExcluded();
        CallTreeNode compared = (CallTreeNode) o;
        boolean special2 = compared.isExcluded();
        if (special1 && !special2)
            return 1;
        if (!special1 && special2)
            return -1;

        boolean useValue = treeContext.showsValues();
        int compare = Long.compare(useValue ? compared.nodeData.getValue() : compared.nodeData
            .getHitCount(), useValue ? nodeData.getValue() : nodeData.getHitCount());
        if (compare != 0)
            return compare;

        compare = compareFrames(compared);

        return compare;
    }

    /**
     * Ties sort ascending by class name, then method name, then signature; missing info makes the
     * nodes compare equal.
     */
    protected int compareFrames(CallTreeNode node) {
        resolveFrame();
        node.resolveFrame();

        if (frameInfo == null || node.frameInfo == null)
            return 0;

        int compare;
        compare = frameInfo.getClassName().compareTo(node.frameInfo.getClassName());
        if (compare != 0)
            return compare;

        if (methodInfo == null || node.methodInfo == null)
            return 0;

        compare = methodInfo.getMethodName().compareTo(node.methodInfo.getMethodName());
        if (compare != 0)
            return compare;
        compare = methodInfo.getMethodSignature().compareTo(
            node.methodInfo.getMethodSignature());
        if (compare != 0)
            return compare;

        return 0;
    }

    /**
     * The record's line number, or 0 when there is no record.
     */
    @Override
    public short getIndent() {
        short lineNumber = 0;
        if (nodeData != null) {
            lineNumber = nodeData.getLineNumber();
        }
        return lineNumber;
    }

    @Override
    public SessionConfig2 getTreeModel() {
        return ((FrontendContext) getTreeContext().getContext()).getSessionConf();
    }

    @Override
    public ClassDescProvider getValueType() {
        return getTreeContext().getSessionPanel();
    }

    /**
     * Icon priority: labeled-node icon, moved-time icon, context custom icon, then the shared
     * renderer.
     */
    @Override
    protected Icon createIcon() {
        if (nodeData instanceof LabeledNodeData) {
            LabeledNodeData labelNode = (LabeledNodeData) nodeData;
            Icon icon = labelNode.getIcon();
            if (icon != null)
                return icon;
        }

        if (hasMovedTime()) {
            return NodeIcons.incomingEquivalentAncestorIcon;
        }

        Icon icon = getTreeContext().getCustomIcon(this);
        if (icon != null)
            return icon;

        return iconFactory.createIcon(getNodeData(), getMethodInfo(),
            getGroupKind(), isCollapsed(), hasSourceLocation(), getIndent(),
            nodeData, getFilterKind());
    }

    public boolean hasMovedTime() {
        return (nodeData instanceof AggregatedNode)
            && ((AggregatedNode) nodeData).getMovedValue() > 0;
    }

    public boolean hasRecursions() {
        return (nodeData instanceof AggregatedNode)
            && ((AggregatedNode) nodeData).getRecursionCount() > 0;
    }

    /**
     * A merged-stack count of exactly 1 is not treated as merged.
     */
    public boolean hasMergedStacks() {
        return (nodeData instanceof AggregatedNode)
            && ((AggregatedNode) nodeData).getMergedStackCount() > 1;
    }

    private boolean isFlagged() {
        return (nodeData instanceof NodeMetrics)
            && ((NodeMetrics) nodeData).isSuspended();
    }

    /**
     * Reads the frameInfo field without resolving, so an unresolved node is never reported as
     * suspended or async.
     */
    public boolean isSuspendedNode() {
        return frameInfo != null
            && frameInfo.getTraceMode() == NodeKind.SYNTHETIC_NODE
            && SyntheticNodeType.fromCode(getIndent()) == SyntheticNodeType.SUSPENDED_TIME;
    }

    public boolean isAsyncNode() {
        return frameInfo != null
            && frameInfo.getTraceMode() == NodeKind.SYNTHETIC_NODE
            && SyntheticNodeType.fromCode(getIndent()) == SyntheticNodeType.ASYNC_EXECUTION;
    }

    @Override
    public boolean isLeaf2() {
        return CallTreeNode2.isTerminalNode(getTree());
    }

    /**
     * Base word for exported attribute keys, such as "valueInline", "movedValue" and "selfValue".
     */
    @Override
    protected String getLabel3() {
        return "value";
    }

    @Override
    public void addAttributes(Map<String, String> attrs) {
        super.addAttributes(attrs);

        CallTreeNode2 node = getTree();
        if (node != null) {
            // Core metrics are exported for residual hotspot nodes, filtered nodes (method id 0)
            // and nodes whose frame resolves.
            if ((node instanceof ResidualHotSpotNode) || node.getMethodId() == 0 || getNodeData() != null) {
                if (getTreeContext().showsValues()) {
                    String label3 = getLabel3();
                    attrs.put(label3, String.valueOf(getSelfValue()));
                }
                attrs.put("count", String.valueOf(node.getHitCount()));

                putTimeAttribute(attrs, legacySelfName ? "inherent" : "self");

                short lineNumber = getIndent();
                // A line number of 0 is exported as -1.
                attrs.put("lineNumber", String.valueOf(lineNumber == 0 ? -1 : lineNumber));
                attrs.put("percent", getPercentText());
            }

            if (node instanceof NodeMetrics) {
                NodeMetrics m = (NodeMetrics) node;
                if (m.getRootValue() > 0 && getTreeContext().showsValues()) {
                    String j = getLabel3() + "Inline";
                    attrs.put(j, String.valueOf(m.getRootValue()));
                }
                if (m.getSampleCount() > 0)
                    attrs.put("countInline", String.valueOf(m.getSampleCount()));
                if (m.isInlineMaxOnly())
                    attrs.put("inlineMaxOnly", "true");
                if (m.getSemanticCount() > 0)
                    attrs.put("countSemantic", String.valueOf(m.getSemanticCount()));
                if (m.isSuspended())
                    attrs.put("suspend", "true");
            }

            // Call-site ids are exported as their low 24 bits, comma-separated, for example "5,9".
            StringBuilder callSiteJoiner = new StringBuilder();
            Intervals callSites = node.getCallSites();
            if (callSites != null && callSites.size() > 0) {
                for (int i = 0; i < callSites.size(); i++) {
                    if (i > 0)
                        callSiteJoiner.append(",");
                    callSiteJoiner.append(NodeIdUtil.low24Bits(callSites.get(i)));
                }
                attrs.put("callSites", callSiteJoiner.toString());

                if (node.isOpaque()) {
                    attrs.put("remoteCallSites", "true");
                }

            }
            if (node instanceof LabeledNodeData) {
                LabeledNodeData lnd = (LabeledNodeData) node;
                lnd.addAttributes(attrs);
            }
            // Residual hotspot nodes are tagged as unrecorded, and otherwise method id 0 is tagged
            // as filtered.
            if (node instanceof ResidualHotSpotNode)
                attrs.put("unrecorded", Boolean.TRUE.toString());
            else if (node.getMethodId() == 0)
                attrs.put("filtered", Boolean.TRUE.toString());
        }

        if (getTree() instanceof AggregatedNode) {
            AggregatedNode mn = (AggregatedNode) getTree();
            int recursionCount = mn.getRecursionCount();
            if (recursionCount > 0) {
                attrs.put("recursions", String.valueOf(recursionCount));
            }

            int mergedStacks = mn.getMergedStackCount();
            // As with the secondary icon, a merged-stack count of 1 is not exported.
            if (mergedStacks > 1) {
                attrs.put("mergedStacks", String.valueOf(mergedStacks));
            }

            if (mn.getMovedValue() > 0) {
                String j = "moved" + ListUtil.capitalize(getLabel3());
                attrs.put(j, String.valueOf(mn.getMovedValue()));
            }
            if (mn.getMovedCount() > 0) {
                attrs.put("movedCount", String.valueOf(mn.getMovedCount()));
            }
        }

    }

    /**
     * Left out in the hotspot view; otherwise the key is the prefix plus the capitalized base
     * word, for example "selfValue", with the inherent value.
     */
    protected void putTimeAttribute(Map<String, String> attrs, String prefix) {
        if (!isHotspotView())
            attrs.put(prefix + ListUtil.capitalize(getLabel3()), String.valueOf(getInherentValue()));
    }

    @Override
    public String getElementName() {
        // Direct children of the root are exported as "hotspot" elements in the hotspot view.
        if (getParent().getParent() == null && isHotspotView())
            return "hotspot";

        return super.getElementName();
    }

    private boolean isHotspotView() {
        return treeModel.getOwner().isHotspots();
    }

    /**
     * Source priority: labeled data, the deferred-operations synthetic type, capped frames, and
     * truncated traces; null otherwise.
     */
    public String getExtraInfo() {
        if (nodeData instanceof LabeledNodeData) {
            LabeledNodeData n = (LabeledNodeData) nodeData;
            return n.getExtraInfo();
        } else if (nodeData != null && SyntheticNodeType.DEFERRED_OPERATIONS.getCode() == nodeData.getLineNumber()) {
            return getTreeContext().getDeferredOperationsInfo();
        } else if (frameInfo != null && frameInfo.isCapped()) {
            String msg = CommonMessages.getString("call.tree.split.cap.description") + SwingUtils.doubleLineBreak();

            // The reset hint is only added when the view is not limited to the selection.
            if (!((FrontendContext) getTreeContext().getContext()).getViewState().isSelectionOnly()) {
                String action = "As a convenience, you can <b>reset the splitting cap counters</b> with the hyperlink to the left in order to record more splits separately right away.";
                msg += CommonMessages.getString("reset.call.tree.split.cap", action) + SwingUtils.doubleLineBreak();
            }
            msg += CommonMessages.getString("increase.call.tree.split.cap.description");
            return SwingUtils.htmlDivWithWidth(400, msg);
        } else if (frameInfo != null && frameInfo.getTraceMode() == NodeKind.TRUNCATED_TRACES) {
            String str = getTreeContext().getTruncatedTracesInfo();
            return SwingUtils.htmlDivWithWidth(450, str);
        }
        return null;
    }

    /**
     * True for a first-level, non-cumulation run()V frame that passes the filter check and whose
     * inherent value exceeds 2% of its own total. Example: a total of 10000 with 9700 in children
     * leaves 300, which is above 200.
     */
    public boolean isRunMethodHot() {
        if (isFirstLevel()) {
            MethodDescriptor2 method = getMethodInfo();
            ClassInfo frame = getNodeData();
            if (frame != null && method != null && frame.getTraceMode() != NodeKind.CUMULATION_CLASS) {
                return method.getMethodName().equals("run") && method.getMethodSignature().equals("()V")
                    && isAttributable() && getInherentValue() > .02 * getTotalValue();
            }
        }
        return false;
    }

    /**
     * A frame counts as attributable if the filter settings include it, or if the context does not
     * report it as filtered.
     */
    private boolean isAttributable() {
        CallTreeContext context = getTreeContext();
        return getTreeModel().getFilterSettings().isIncluded(frameInfo, context.getSessionPanel().getFilterContext())
            || !context.isFiltered(frameInfo);
    }

    @Override
    public boolean isSpecial() {
        return getTreeContext().isSpecial(this);
    }

    /**
     * Hooks for subclasses; the default adds nothing and returns true.
     */
    protected boolean appendDetail(StringBuilder sb) {
        if (getTree() instanceof AggregatedNode) {
            AggregatedNode mn = (AggregatedNode) getTree();
            return appendDetailFor(sb, mn);
        }
        return true;
    }

    protected boolean appendDetailFor(StringBuilder sb, AggregatedNode mn) {
        return true;
    }

    /**
     * JavaScript split frames list their recorded stack traces one per line; other nodes show the
     * full label as HTML.
     */
    @Override
    public String getTooltipText(TreePath path) {
        if (isJavaScriptSplit()) {
            String name = getMethodInfo().getMethodName();
            return ((FrontendContext) getTreeContext().getContext()).getJavaScriptSplits().getStackTraces(name)
                .stream().map(Object::toString).collect(Collectors.joining("\n"));
        } else {
            StringBuilder sb = new StringBuilder();
            appendText(sb, true);
            return StyledLabelUtil.toHtml(sb.toString());
        }
    }

    private boolean isJavaScriptSplit() {
        ClassInfo frame = getNodeData();
        return frame != null && frame.getTraceMode() == NodeKind.SPLIT_JAVA_SCRIPT;
    }

    @Override
    public DetailKindType getTooltipType(TreePath path) {
        return isJavaScriptSplit() ? DetailKindType.JAVA_SCRIPT_STACKTRACE : DetailKindType.PLAIN;
    }

    /**
     * Loads the node first; pseudo methods, stub methods and unresolved nodes never offer
     * children.
     */
    public boolean hasChildrenToExpand() {
        ensureLoaded();
        if (methodInfo == null || methodInfo.isPseudoMethod() || methodInfo.isStubMethod())
            return false;
        return !isLeaf() && nodeData.getChildCount() > 0;
    }

    /**
     * Aggregated records count as raw only without moved value; any other non-null record counts
     * as raw.
     */
    public boolean isRawValue() {
        if (nodeData instanceof AggregatedNode) {
            return ((AggregatedNode) nodeData).getMovedValue() == 0;
        } else
            return nodeData != null;
    }

    /**
     * Hidden only when the context hides synthetic nodes and the frame is a hideable synthetic
     * type.
     */
    protected boolean isHiddenSynthetic() {
        return getTreeContext().hidesSyntheticNodes() && isSynthetic();
    }

    protected boolean isSynthetic() {
        ClassInfo frame = getNodeData();
        if (frame == null)
            return false;
        return isSyntheticFrame(frame, getIndent());
    }

    public boolean hasSourceLocation() {
        ClassInfo frame = resolveSourceFrame();
        return frame != null && frame.hasSourceFile();
    }

    /**
     * Outside method aggregation, the text builder may supply a different class for the source;
     * otherwise the frame itself is used.
     */
    private ClassInfo resolveSourceFrame() {
        if (getGroupKind() != AggregationLevel.METHOD) {
            ClassDescProvider provider = getValueType();
            ClassInfo classInfo = NodeTextBuilder.resolveSourceClass(methodInfo, provider);
            if (classInfo != null)
                return classInfo;
        }
        return frameInfo;
    }

    /**
     * Both the frame and its source frame must be plain.
     */
    public boolean isSameSourceFrame() {
        ClassInfo frame = getNodeData();
        if (frame == null || !frame.isPlain())
            return false;
        return resolveSourceFrame().isPlain();
    }

    public boolean isUnrecordedNode() {
        ClassInfo frame = getNodeData();
        if (frame == null)
            return false;
        return frame.getTraceMode() == NodeKind.UNRECORDED;
    }

    /**
     * A count of 0 or less does nothing; otherwise the child vector is created or grown to at
     * least that capacity.
     */
    public void reserveChildren(int count) {
        if (count > 0) {
            if (children == null)
                children = new Vector<>(count);
            else
                children.ensureCapacity(count);
        }
    }

    /**
     * Only synthetic frames qualify; the line number is decoded as a synthetic type and its
     * hideable flag decides.
     */
    public static boolean isSyntheticFrame(ClassInfo frame, short lineNumber) {
        if (frame.getTraceMode() == NodeKind.SYNTHETIC_NODE) {
            SyntheticNodeType type = SyntheticNodeType.fromCode(lineNumber);
            return type.isHideable();
        }
        return false;
    }

}
