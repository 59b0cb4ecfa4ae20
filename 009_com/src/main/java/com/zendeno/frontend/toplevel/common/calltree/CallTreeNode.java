/*
 * Adapts a core call-tree data node into a Swing tree node for a call-tree view. The node gets its
 * view (`CallTreeView`) from the `CallTreeModel` at construction. It looks up method and class
 * descriptors lazily through the view's session panel in `loadMethod`. It then uses them for the
 * styled labels with link parts, icons, tooltips, sorting and export attributes. Percentages and
 * totals come from the node's own data, its children and a base node: the root, the parent, or the
 * nearest synthetic async ancestor. Highlighting spreads between siblings that share method name,
 * class id and line number when a node is resolved.
 */
package com.zendeno.frontend.toplevel.common.calltree;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.icons.OverlayIconNode;
import com.welneria.framework.gui.renderer.DelayedLabelNode;
import com.welneria.framework.gui.renderer.DelayedLabelPart;
import com.welneria.framework.util.TextUtils;
import com.welneria.framework.util.LocaleUtil;
import com.zendeno.core.calltree.InlineCallTreeNode;
import com.zendeno.core.calltree.LabeledCallTreeNode;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.CallSiteUtil;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.EntryKind;
import com.zendeno.core.heap.MergedCallNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.SyntheticNodeType;
import com.zendeno.core.source.format.FormatFlags;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.source.session.EntryResolver;
import com.zendeno.core.source.session.SessionListener;
import com.zendeno.core.util.collections.primitive.ExtraData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.toplevel.common.export.ExportableNode;
import com.zendeno.frontend.hotspots2.RemainderHotSpotNode;
import com.zendeno.frontend.tree.stacktrace.CallSitesLink;
import com.zendeno.frontend.d.display.ExecutionSiteLink;
import com.zendeno.frontend.stacktrace.StackFrameFormatter;
import com.zendeno.frontend.tree.stacktrace.nodes.AbstractStackNode;
import com.zendeno.frontend.tree.stacktrace.nodes.Icons;
import com.zendeno.frontend.tree.stacktrace.nodes.TreeRefreshable;
import com.zendeno.frontend.tree.stacktrace.nodes.tooltip.TooltipProvider;
import com.zendeno.model.SessionConfig;
import com.zendeno.model.view.CellValue;
import com.zendeno.display.units.PercentageBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CallTreeNode extends AbstractStackNode
                          implements OverlayIconNode, DelayedLabelNode, TooltipProvider, TreeRefreshable, ExportableNode,
                                     MergeableNode, Comparable<Object> {
    /**
     * One icon factory shared by every instance; `createIcon` falls back to it when no special,
     * moved or custom icon applies.
     */
    private static final NodeIconFactory NodeIconFactory = new NodeIconFactory();
    /**
     * Read once when the class loads; later changes to the system property have no effect.
     */
    private static final boolean legacySelfName = Boolean.getBoolean("zendeno.legacySelfName");

    public static final String withoutCpuRecordingLabel = CommonViewsMessages.getString("without.cpu.recording.node.label");
    /**
     * Appended by `appendLabel` for classes of kind `FILTERED_STACK`.
     */
    public static final String filteredCallStacksLabel = CommonViewsMessages.getString("filtered.call.stacks.node.label");

    /**
     * Core data for this node; null marks a root, for which the value getters return 0 and
     * `getTotalValue` sums the children instead.
     */
    private com.zendeno.core.heap.CallTreeNode nodeData;

    /**
     * Taken from the model in the constructor; `setTreeModel` replaces only the model, so this
     * view reference stays as first set.
     */
    private CallTreeView context;
    private CallTreeModel treeModel;

    /**
     * Text returned by `toString`: set to failure texts by `resolve`, refilled by
     * `resetDescription`, and cleared to null by `refreshTree`.
     */
    protected String description;
    /**
     * Set when a sibling has the same method name, class id and line number; a highlighted node's
     * label always shows details.
     */
    protected boolean highlighted;
    protected MethodDescriptor2 method;
    protected ClassDescriptor2 methodInfo;
    /**
     * Once true, `resolve` returns at once without looking at siblings again.
     */
    protected boolean resolved = false;
    protected boolean expanded = false;
    /**
     * Label text built once by `getText`; no method in this class clears it.
     */
    protected String cachedText;

    /**
     * Link parts produced by the last `appendLabel` run; they are handed back to the formatter on
     * the next run so it can reuse them.
     */
    private List<DelayedLabelPart> labelParts;

    /**
     * The model may be null, but then the view stays null, and every method that reaches the view
     * needs a non-null model here.
     */
    public CallTreeNode(com.zendeno.core.heap.CallTreeNode nodeData, CallTreeModel treeModel) {
        this.nodeData = nodeData;
        this.treeModel = treeModel;
        if (treeModel != null)
            context = treeModel.getCallTreeView();
    }

    /**
     * Walks the whole subtree depth first; a child that is not a `CallTreeNode` is skipped
     * together with all of its descendants.
     */
    void setTreeModel(CallTreeModel treeModel) {
        this.treeModel = treeModel;
        for (Enumeration children = children(); children.hasMoreElements();) {
            TreeNode node = (TreeNode) children.nextElement();
            if (node instanceof CallTreeNode)
                ((CallTreeNode) node).setTreeModel(treeModel);
        }
    }

    public CellValue getSettings() {
        // May return null; `appendLabel` and `getPercent` treat null as default settings.
        return context.getViewSettings();
    }

    @Override
    public Icon getOverlayIcon() {
        // Overlays are tried in a fixed order: call sites first (only when the node has a real
        // icon), then recursion, merged stacks and suspended. Null means no overlay.
        ExtraData extraData = getRecordDetails();
        if (extraData != null && !extraData.isEmpty() && getIcon() != Icons.EMPTY)
            return isSyntheticNode() ? Icons.CALL_SITES_SYNTHETIC : Icons.CALL_SITES;

        if (hasRecursions())
            return Icons.RECURSION;
        if (hasMergedStacks())
            return Icons.MERGED_STACKS;

        if (isSuspendedNode())
            return Icons.SUSPENDED;

        return null;
    }

    @Override
    public String getLabelText() {
        // `getCallInfo` triggers the lazy load, so the label stays empty until the method
        // descriptor can be found.
        return getCallInfo() == null ? "" : getText();
    }

    @Override
    public List<DelayedLabelPart> getDelayedLabelParts() {
        return labelParts;
    }

    @Override
    public void refreshLabel() {
        // The model event makes the tree redraw this row with the reset description.
        resetDescription();
        treeModel.nodeChanged(this);
    }

    /**
     * Returns true when already resolved, when the method can't be loaded yet, or for synthetic
     * and placeholder methods. It returns false with a description for a root, an unknown class or
     * a missing parent. Only a full resolution compares siblings.
     */
    public boolean resolve() {
        if (resolved) {
            return true;
        }
        if (nodeData == null) {
            description = "root note";
            return false;
        }

        loadMethod();

        // Returns true but leaves `resolved` false, so a later call tries the lookup again.
        if (method == null) {
            return true;
        }

        if (method.isSyntheticMethod() || method.isPlaceholderMethod()) {
            resolved = true;
            return true;
        }

        if (methodInfo == null) {
            description = "unknown class";
            return false;
        }

        // `updateSiblingMatches` below goes through the parent's children, so a parent is
        // required.
        if (parent == null) {
            description = "node without parent";
            return false;
        }

        updateSiblingMatches();
        resolved = true;

        return true;
    }

    /**
     * Linear scan that returns the first child whose data `matchesNode` the given node; children
     * of other types are skipped, and the result is null when nothing matches.
     */
    public CallTreeNode findChild(com.zendeno.core.heap.CallTreeNode ctn) {
        if (children == null)
            return null;
        CallTreeNode node = null;
        for (Object child : children) {
            CallTreeNode snode = asNode(child);
            if (snode != null && snode.getNodeData().matchesNode(ctn)) {
                node = snode;
                break;
            }
        }
        return node;
    }

    public List<CallTreeNode> getChildrenFor(ObjectLocation mi, boolean forSource) {
        if (children == null)
            return Collections.emptyList();

        Enumeration children = children();

        List<CallTreeNode> nodes = new ArrayList<>();

        while (children.hasMoreElements()) {
            Object child = children.nextElement();
            CallTreeNode node = asNode(child);
            if (node == null)
                continue;

            short ln = mi.getLineNumber();
            if (forSource && ln < 0 && node.getNodeData().getMethodId() == mi.getAddress()) {
                // Nodes of the same method are included, those without a line number first
                if (node.getNodeData().getLineNumber() == 0)
                    nodes.addFirst(node);
                else
                    nodes.add(node);
            }
            else if (node.getNodeData().matchesKey(mi))
                nodes.addFirst(node);
        }
        return nodes;
    }

    /**
     * Same text as `getText` but never cached. Like every label build, it also replaces
     * `labelParts`.
     */
    public String buildText() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder, false);
        return builder.toString();
    }

    private CallTreeNode asNode(Object o) {
        return o instanceof CallTreeNode ? (CallTreeNode) o : null;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public com.zendeno.core.heap.CallTreeNode getNodeData() {
        return nodeData;
    }

    @Override
    public List<ObjectLocation> getMethodInfos() {
        return CallTreeView.collectMethodInfos(this);
    }

    @Override
    public ClassDescriptor2 getClassInfo() {
        if (methodInfo == null)
            loadMethod();
        return methodInfo;
    }

    @Override
    public MethodDescriptor2 getCallInfo() {
        if (method == null)
            loadMethod();
        return method;
    }

    @Override
    protected SessionListener getSessionListener() {
        return context.getSessionPanel();
    }

    @Override
    public AggregationLevel getNameFormat() {
        return context.getCurrentNameFormat();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Only the description is reset. `method`, `methodInfo`, `cachedText` and `resolved` keep the
     * values derived from the previous data.
     */
    public void setNodeData(com.zendeno.core.heap.CallTreeNode nodeData) {
        this.nodeData = nodeData;
        resetDescription();
    }

    public final long getValueLong() {
        return nodeData == null ? 0L : nodeData.getValue();
    }

    /**
     * Returns the sample count of the data, which is also what `getUnrecordedChildTotal` adds up.
     */
    public final long getTotalLong() {
        return nodeData == null ? 0 : nodeData.getSampleCount();
    }

    public int getCount() {
        return nodeData == null ? 0 : nodeData.getSampleCount();
    }

    /**
     * Self value is the node's own value minus each child's value. A synthetic-only child
     * subtracts its data's total value instead. Example: value 100 with children 30 and 50 gives
     * 20. Roots and placeholders give 0, and a negative child value is reported on stderr but
     * still subtracted.
     */
    public long getSelfValue() {
        if (nodeData == null || nodeData.isPlaceholder()) {
            return 0L;
        }

        long me = getNodeData().getValue();

        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            TreeNode child = getChildAt(i);
            if (child instanceof CallTreeNode) {
                long childValue;
                CallTreeNode childNode = (CallTreeNode) child;
                if (childNode.isSyntheticOnly())
                    childValue = childNode.getNodeData().getTotalValue();
                else
                    childValue = childNode.getValueLong();
                if (childValue < 0)
                    System.err.println("child value is negative (" + childValue + ")");
                me -= childValue;
            }
        }
        return me;
    }

    /**
     * A node matches only if its method and class load and if line number, class id and method
     * name all agree. It returns true for every match, but only the first one changes state.
     */
    public boolean updateMatch(String methodName, Long methodId, short lineNumber) {
        loadMethod();

        if (method == null || methodInfo == null ||
            getLineNumber() != lineNumber ||
            methodInfo.getId() != methodId.longValue() ||
            !method.getMethodName().equals(methodName)
        ) {
            return false;
        }

        // The guard keeps repeated sibling checks from queuing extra repaints; the repaint runs
        // later on the event thread, and only for resolved nodes while refresh isn't suspended.
        if (!highlighted) {
            highlighted = true;
            resetDescription();
            if (resolved && isUpdatable())
                SwingUtilities.invokeLater(() -> treeModel.nodeChanged(this));
        }

        return true;
    }

    /**
     * Clears the description in the whole subtree. A child that is `TreeRefreshable` recurses, and
     * any other `DelayedLabelNode` only refreshes its label.
     */
    @Override
    public void refreshTree() {
        boolean override = this.description != null;
        this.description = null;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Object child = getChildAt(i);
            if (child instanceof TreeRefreshable)
                ((TreeRefreshable) child).refreshTree();
            else if (child instanceof DelayedLabelNode)
                ((DelayedLabelNode) child).refreshLabel();
        }

        // A change event fires only when a description existed before, so nodes that were never
        // described don't cause events.
        if (override)
            treeModel.nodeChanged(this);
    }

    /**
     * First call builds and caches the label; later calls return that text even if settings or
     * descriptors have changed.
     */
    public String getText() {
        if (cachedText == null) {
            StringBuilder builder = new StringBuilder();
            appendTo(builder, false);
            cachedText = builder.toString();
        }
        return cachedText;
    }

    @Override
    public String toString() {
        // A cleared description is filled through `resetDescription`, so this never returns null
        // unless an override leaves it null.
        if (description == null)
            resetDescription();
        return description;
    }

    /**
     * Filtered node directly below the root.
     */
    protected boolean isFilteredTopLevel() {
        // Method id 0 marks the filtered entry, and a null grandparent means the parent is the
        // root.
        return nodeData != null && nodeData.getMethodId() == 0 && getParent() != null && getParent().getParent() == null;
    }

    /**
     * Uses the `method` field as it stands without loading it, so before `loadMethod` has run the
     * label falls back to the root label; `getLabelText` calls `getCallInfo` first for this
     * reason.
     */
    protected final void appendTo(StringBuilder b, boolean disableColors) {
        appendLabel(b, disableColors, method, context.getCurrentNameFormat());
    }

    /**
     * Parts of the label that are rendered differently are wrapped in markers like so:
     *
     * {[foo]:f:(128,128,128)}
     */
    @SuppressWarnings({"MagicConstant", "RedundantCast"})
    public void appendLabel(StringBuilder b, boolean disableColors, MethodDescriptor2 theCallInfo, AggregationLevel nameFormat) {
        // Reads the `methodInfo` field directly, so both descriptors must already be loaded for
        // the method branch to apply.
        ClassDescriptor2 theClassDescriptor = methodInfo;

        // Branches are tried in order: special node label, labeled node text, resolved
        // descriptors, and otherwise the view's root label.
        if (nodeData instanceof SpecialNode)
            b.append(((SpecialNode)nodeData).getLabel());
        else if (nodeData instanceof LabeledCallTreeNode)
            b.append(((LabeledCallTreeNode)nodeData).getDisplayText());
        else if (theCallInfo != null && theClassDescriptor != null) {
            EntryKind entryKind = theClassDescriptor.getKind();
            if (entryKind == EntryKind.UNRECORDED) {
                String methodName = theCallInfo.getMethodName();
                // The view's root label gets true when this node or its parent is the root.
                if ("unrecorded".equals(methodName))
                    b.append(getContext().getRootLabel(getParent() == null || getParent().getParent() == null));
                else
                    b.append(theCallInfo.getMethodName());
            } else if (entryKind == EntryKind.FILTERED_STACK) {
                b.append(this.filteredCallStacksLabel);
            } else {
                CellValue cellValue = getSettings();

                // Full class names apply without settings, when set in the view, when the class
                // differs from the parent's, or for uncolored text. Example: a child with the same
                // class as its parent gets the short name unless full names are on.
                boolean showFullName = cellValue == null || cellValue.isFullClassNames() || !isSameClassAsParent() || disableColors;
                boolean showDetails = (cellValue != null && cellValue.isShowDetails()) || highlighted || disableColors;
                boolean simplifyGenericArgTypes = cellValue != null && cellValue.isSimplifyGenerics() && !disableColors;
                short lineNumber = getLineNumber();
                boolean addHotspotLink = isHotspotCapable();

                // Kept so that `appendLink` below can reuse parts from the earlier render after
                // the formatter has replaced the field.
                List<DelayedLabelPart> retainedLabelParts = this.labelParts;

                // Appends the styled frame text to the builder and returns the new list of link
                // parts; the offline flag comes from the frame's session state.
                this.labelParts = StackFrameFormatter.appendFormattedNodeWithLinks(new StackFrameFormatter.FormatOptions().nameFormat(nameFormat)
                                                                                  .fullName(showFullName)
                                                                                  .details(showDetails)
                                                                                  .simplifyGenerics(simplifyGenericArgTypes)
                                                                                  .hotspotLink(addHotspotLink)
                                                                                  .links(true)
                                                                                  .hotspotMode(context.isHotspotView())
                                                                                  .styled(true)
                                                                                  .offline(((FrontendFrame) context.getFrame()).getSessionState().isOffline()),
                                                               b, theClassDescriptor, theCallInfo, lineNumber,
                                                               context.getSessionPanel(), labelParts);

                // The line number picks a gray suffix: -4 and -5 each have a fixed label, while -6
                // down to -505 get the generic label followed by whatever `appendSuffix` writes.
                // Other values add nothing.
                if (isExceptional()) {
                    if (lineNumber == -4)
                        b.append(" {[").append(CommonViewsMessages.getString("current.exceptional.run.node.label")).append("]:f:(128,128,128)}");
                    else if (lineNumber == -5)
                        b.append(" {[").append(CommonViewsMessages.getString("merged.exceptional.runs.node.label")).append("]:f:(128,128,128)}");
                    else if (lineNumber >= -505 && lineNumber <= -6)
                    {
                        b.append(" {[").append(CommonViewsMessages.getString("exceptional.run.node.label"));
                        appendSuffix(b);
                        b.append("]:f:(128,128,128)}");
                    }
                }

                // With remote call sites, or when details are forced globally, an execution-site
                // link and a gray list of site ids are added; otherwise a single call-sites link.
                // Example: two entries with site ids 3 and 7 end in "#3, #7".
                ExtraData extraData = getRecordDetails();
                if (extraData != null && !extraData.isEmpty()) {
                    if (isFilteredOrTest() || FormatFlags.forceCallSiteDetails) {
                        b.append(" - ");
                        labelParts = StackFrameFormatter.appendLink(b, new ExecutionSiteLink(extraData), labelParts, true, addHotspotLink, retainedLabelParts);

                        b.append(" {[").append(CommonViewsMessages.getString("call.sites.node.label", extraData.size()));
                        // Escaped so that the separator is kept as text inside the gray marker.
                        b.append(StyledLabelUtil.escape(": "));

                        for (int i = 0; i < extraData.size(); i++) {
                            if (i > 0)
                                b.append(", ");
                            int siteId = CallSiteUtil.getSiteId(extraData.get(i));
                            b.append('#').append(siteId);
                        }
                        b.append("]:f:(128,128,128)}");
                    }
                    else {
                        b.append(" - ");
                        labelParts = StackFrameFormatter.appendLink(b, new CallSitesLink(), labelParts, true, addHotspotLink, retainedLabelParts);
                    }
                }
            }
        }
        else {
            // Reached for a root or when descriptors are not loaded.
            b.append(getContext().getRootLabel(getParent() == null || getParent().getParent() == null));
        }
    }

    /**
     * Hook that returns false here; its result becomes the formatter's hotspot-link option and is
     * passed to `appendLink`.
     */
    protected boolean isHotspotCapable() {
        return false;
    }

    private ExtraData getRecordDetails() {
        return nodeData != null ? nodeData.getExtraData() : null;
    }

    /**
     * True only when the data reports remote call sites.
     */
    private boolean isFilteredOrTest() {
        return nodeData != null && nodeData.hasRemoteCallSites();
    }

    /**
     * Empty hook; `appendLabel` calls it inside the exceptional-run marker before the closing
     * bracket.
     */
    protected void appendSuffix(StringBuilder b) {

    }

    protected void resetDescription() {
        // `toString` returns this text until `resolve` or a subclass sets another one.
        description = "unknown";
    }

    protected String formatPercent() {
        // Replaces the dot of the float text with the locale separator; for example 12.3 becomes
        // "12,3" where the separator is a comma.
        String s = String.valueOf(getPercent());
        return s.replace('.', LocaleUtil.DECIMAL_SEPARATOR);
    }

    /**
     * Returns 0 for roots, nodes excluded from totals and synthetic-only nodes, and 100 when the
     * total is 0 or equals the value. Otherwise the result is rounded to one decimal and capped at
     * 100. Example: value 1 of total 3 gives round(333.3) / 10 = 33.3.
     */
    public float getPercent() {
        if (nodeData == null || isExcludedFromTotals() || isSyntheticOnly())
            return 0;

        final long total;
        CellValue settings = getSettings();
        // Parent base needs the parent to be a `CallTreeNode`, since it is cast without a check.
        if (settings != null && settings.getPercentageBase() == PercentageBase.PARENT)
            total = ((CallTreeNode) parent).getTotalValue();
        else {
            CallTreeNode base = findPercentBase();
            // A 0-value node may borrow the unrecorded child total of its base
            if (getValueLong() == 0 && NodeHelper.isCountBased(this))
                total = base.getUnrecordedChildTotal();
            else
                total = base.getTotalValue();
        }
        // Uses the same time-or-count choice as the totals, so value and total are in the same
        // unit.
        final long value = getNodeValue();

        if (total == 0 || total == value)
            return 100;

        return Math.min(100, 1f * Math.round(1000f * value / total) / 10);
    }

    private CallTreeNode findPercentBase() {
        // When the view splits at async points, percentages are measured against the nearest
        // synthetic-only ancestor instead of the root.
        return getContext().isSplitAtAsync() ? getTopAncestor() : (CallTreeNode) getTreeModel().getRoot();
    }

    protected CallTreeNode getTopAncestor() {
        // Climbs until it reaches a node with no parent or a synthetic-only node, and returns that
        // node (possibly this one).
        return parent == null || isSyntheticOnly() ? this : ((CallTreeNode) parent).getTopAncestor();
    }

    /**
     * Adds up the sample counts of children whose value is 0. Example: children (value 0, count
     * 5), (10, 3) and (0, 2) give 7.
     */
    public long getUnrecordedChildTotal() {
        long r = 0;
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            TreeNode child = getChildAt(i);
            if (child instanceof CallTreeNode) {
                CallTreeNode ctn = (CallTreeNode) child;
                if (ctn.getValueLong() == 0)
                    r += ctn.getTotalLong();
            }
        }
        return r;
    }

    protected long getNodeValue() {
        return getRelevantValue(nodeData);
    }

    protected CallTreeModel getTreeModel() {
        return treeModel;
    }

    public CallTreeView getContext() {
        return context;
    }

    protected boolean isUpdatable() {
        // False while the view's refresh control is suspended; `updateMatch` then skips the
        // repaint.
        return !treeModel.getCallTreeView().getRefreshControl().isSuspended();
    }

    /**
     * Needs a non-null `methodInfo` and a `CallTreeNode` parent. Cumulation classes always count
     * as different, so their full names are shown.
     */
    protected boolean isSameClassAsParent() {
        if (methodInfo.getKind() == EntryKind.CUMULATION_CLASS)
            return false;
        ClassDescriptor2 parentInfo = ((CallTreeNode)parent).getClassInfo();
        if (parentInfo == null)
            return false;
        return methodInfo.getClassName().equals(parentInfo.getClassName());
    }

    /**
     * Each sibling compares itself with this node and highlights itself on a match. If any sibling
     * matches, this node is highlighted too, but its description is not reset here.
     */
    private void updateSiblingMatches() {
        int childCount = parent.getChildCount();
        String methodName = method.getMethodName();
        for (int i = 0; i < childCount; i++) {
            TreeNode child = parent.getChildAt(i);
            if (child instanceof CallTreeNode) {
                CallTreeNode node = (CallTreeNode) child;
                if (node == this)
                    continue;
                if (node.updateMatch(methodName, methodInfo.getId(),
                                     getLineNumber()))
                    highlighted = true;
            }
        }
    }

    long getTotalValue() {
        com.zendeno.core.heap.CallTreeNode data = getNodeData();
        // A node with data but no parent is also totalled as a root. A positive fixed total from
        // the model wins; otherwise the children that count toward totals are summed. Example:
        // children 40 and 60 plus an excluded filtered child of 5 give 100.
        if (data == null || getParent() == null) {
            if (treeModel.getFixedTotal() > 0)
                return treeModel.getFixedTotal();
            if (children == null)
                return 0;
            long total = 0;
            for (Object child : children) {
                CallTreeNode node = asNode(child);
                if (node != null && !node.isExcludedFromTotals())
                    total += getRelevantValue(node.getNodeData());
            }
            return total;
        }
        else
            return getRelevantValue(data);
    }

    protected boolean isExcludedFromTotals() {
        // Filtered entries directly under the root and unrecorded classes are left out of totals
        // and percentages and sort last.
        return isFilteredTopLevel() || isUnrecorded();
    }

    /**
     * The count view always uses sample counts. The time view uses the value, falling back to the
     * count only when the value is 0, threads are merged and the node is count-based. Example:
     * value 0 and count 12 give 12 in that case, otherwise 0.
     */
    private long getRelevantValue(com.zendeno.core.heap.CallTreeNode theNodeData) {
        if (!treeModel.getCallTreeView().isShowingTimes())
            return theNodeData.getSampleCount();

        long value = theNodeData.getValue();
        if (value != 0)
            return value;

        if (treeModel.getCallTreeView().isThreadsMerged() && NodeHelper.isCountBased(this))
            return theNodeData.getSampleCount();
        return 0;
    }

    protected void loadMethod() {
        // Once a method is set, the lookup never runs again; a failed lookup leaves both fields
        // null so later calls retry.
        if (method != null)
            return;

        SessionPanel sessionPanel = context.getSessionPanel();
        if (nodeData == null || sessionPanel == null)
            return;

        // The method id of the data is resolved through the session panel, and the class comes
        // from the method's declaring class.
        method = sessionPanel.resolveCallInfo(nodeData.getMethodId());
        if (method != null)
            methodInfo = method.getDeclaringClass();
    }

    @Override
    public int compareTo(Object o) {
        // Any object of another type counts as smaller, so this node sorts after it.
        if (!(o instanceof CallTreeNode))
            return 1;

        CallTreeNode node = (CallTreeNode) o;
        boolean showCpuSample = isExcludedFromTotals();
        boolean otherShowCpuSample = node.isExcludedFromTotals();
        // Nodes excluded from totals sort after all other nodes.
        if (showCpuSample && !otherShowCpuSample)
            return 1;
        if (!showCpuSample && otherShowCpuSample)
            return -1;

        boolean timeOrder = context.isShowingTimes();

        // Arguments are swapped so larger values sort first. Example: this 10, other 30 gives 1,
        // so this node goes after. Both nodes need non-null data here.
        long value = timeOrder ? node.nodeData.getValue() : node.nodeData.getSampleCount();
        long myValue = timeOrder ? nodeData.getValue() : nodeData.getSampleCount();
        int r = Long.compare(value, myValue);
        if (r != 0)
            return r;

        return compareNodes(node);
    }

    /**
     * Ties are ordered by class name, then method name, then signature, ascending; missing
     * descriptors make the nodes compare as equal.
     */
    protected int compareNodes(CallTreeNode node) {
        loadMethod();
        node.loadMethod();

        if (methodInfo == null || node.methodInfo == null)
            return 0;

        int nameComparison = methodInfo.getClassName().compareTo(node.methodInfo.getClassName());
        if (nameComparison != 0)
            return nameComparison;

        if (method == null || node.method == null)
            return 0;
        nameComparison = method.getMethodName().compareTo(node.method.getMethodName());
        if (nameComparison != 0)
            return nameComparison;
        nameComparison = method.getMethodSignature().compareTo(node.method.getMethodSignature());
        if (nameComparison != 0)
            return nameComparison;

        return 0;
    }

    @Override
    public short getLineNumber() {
        return nodeData != null ? nodeData.getLineNumber() : 0;
    }

    @Override
    public SessionConfig getSessionConfig() {
        return ((FrontendFrame) context.getFrame()).getSessionConf();
    }

    @Override
    public EntryResolver getEntryResolver() {
        return context.getSessionPanel();
    }

    @Override
    protected Icon createIcon() {
        // Icons are tried in order: the special node's own icon, the moved icon, the view's custom
        // icon, then the shared factory.
        if (nodeData instanceof SpecialNode) {
            Icon icon = ((SpecialNode) nodeData).getIcon();
            if (icon != null)
                return icon;
        }

        if (isLeafNodeWithRecords())
            return Icons.MOVED;

        Icon icon = getContext().getCustomIcon(this);
        if (icon != null)
            return icon;

        return NodeIconFactory.createIcon(getClassInfo(), getCallInfo(), getNameFormat(),
                                  isExceptional(), isMethodMerged(), getLineNumber(),
                                  nodeData, getSessionListener());
    }

    public boolean isLeafNodeWithRecords() {
        return nodeData instanceof MergedCallNode && ((MergedCallNode)nodeData).getMovedValue() > 0;
    }

    public boolean hasRecursions() {
        return nodeData instanceof MergedCallNode && ((MergedCallNode)nodeData).getRecursionCount() > 0;
    }

    public boolean hasMergedStacks() {
        // More than one, because a count of 1 means the stack was not merged with any other.
        return nodeData instanceof MergedCallNode && ((MergedCallNode)nodeData).getMergedStackCount() > 1;
    }

    private boolean isSuspendedNode() {
        return nodeData instanceof InlineCallTreeNode && ((InlineCallTreeNode)nodeData).isSuspended();
    }

    public boolean isSuspendedTime() {
        // Reads the cached `methodInfo`, so it stays false until the method has been loaded; for
        // synthetic entries the line number holds the synthetic type code.
        return methodInfo != null &&
               methodInfo.getKind() == EntryKind.SYNTHETIC_NODE &&
               SyntheticNodeType.fromCode(getLineNumber()) == SyntheticNodeType.SUSPENDED_TIME;
    }

    public boolean isAsyncExecution() {
        return methodInfo != null &&
               methodInfo.getKind() == EntryKind.SYNTHETIC_NODE &&
               SyntheticNodeType.fromCode(getLineNumber()) == SyntheticNodeType.ASYNC_EXECUTION;
    }

    @Override
    public boolean hasLeafData() {
        return com.zendeno.core.heap.CallTreeNode.isLeaf(getNodeData());
    }

    /**
     * @return the key for value fields
     */
    @Override
    protected String getValueAttributeName() {
        return "value";
    }

    /**
     * Value, count, self, line and percent attributes are written only for remainder nodes,
     * filtered nodes (method id 0) or nodes whose class can be loaded. Inline, call-site, special
     * and merge attributes are added separately.
     */
    @Override
    public void addExportAttributes(Map<String, String> attributes) {
        super.addExportAttributes(attributes);

        com.zendeno.core.heap.CallTreeNode ctn = getNodeData();
        if (ctn != null) {
            // `getClassInfo` loads the descriptors as a side effect, so exporting can resolve
            // nodes that were never shown.
            if ((ctn instanceof RemainderHotSpotNode || ctn.getMethodId() == 0 || getClassInfo() != null)) {
                if (context.isShowingTimes())
                    attributes.put(getValueAttributeName(), String.valueOf(getValueLong()));
                attributes.put("count", String.valueOf(ctn.getSampleCount()));
                // The system property zendeno.legacySelfName switches the self attribute prefix
                // from "self" to "inherent".
                addSelfValueAttribute(attributes, legacySelfName ? "inherent" : "self");
                short lineNo = getLineNumber();
                attributes.put("lineNumber", String.valueOf(lineNo == 0 ? -1 : lineNo));
                attributes.put("percent", formatPercent());
            }
            if (ctn instanceof InlineCallTreeNode) {
                InlineCallTreeNode ict = (InlineCallTreeNode) ctn;
                if (ict.getTotalValue() > 0 && context.isShowingTimes())
                    attributes.put(getValueAttributeName() + "Inline", String.valueOf(ict.getTotalValue()));
                if (ict.getInlineCount() > 0)
                    attributes.put("countInline", String.valueOf(ict.getInlineCount()));
                if (ict.isInlineMaxOnly())
                    attributes.put("inlineMaxOnly", "true");
                if (ict.getSemanticCount() > 0)
                    attributes.put("countSemantic", String.valueOf(ict.getSemanticCount()));
                if (ict.isSuspended())
                    attributes.put("suspend", "true");
            }

            // Site ids are joined with plain commas, for example "3,7".
            StringBuilder b = new StringBuilder();
            ExtraData rd = ctn.getExtraData();
            if (rd != null && !rd.isEmpty()) {
                for (int i = 0; i < rd.size(); i++) {
                    if (i > 0)
                        b.append(",");
                    int callSiteID = CallSiteUtil.getSiteId(rd.get(i));
                    b.append(callSiteID);
                }
                attributes.put("callSites", b.toString());
                if (ctn.hasRemoteCallSites())
                    attributes.put("remoteCallSites", "true");
            }
            if (ctn instanceof SpecialNode)
                ((SpecialNode) ctn).addExportAttributes(attributes);

            // Remainder nodes are marked unrecorded. The filtered mark applies only to
            // non-remainder nodes with method id 0.
            if (ctn instanceof RemainderHotSpotNode)
                attributes.put("unrecorded", Boolean.TRUE.toString());
            else if (ctn.getMethodId() == 0)
                attributes.put("filtered", Boolean.TRUE.toString());
        }
        if (getNodeData() instanceof MergedCallNode) {
            MergedCallNode mergeable = (MergedCallNode) getNodeData();
            int recursions = mergeable.getRecursionCount();
            if (recursions > 0)
                attributes.put("recursions", String.valueOf(recursions));
            int mergedStacks = mergeable.getMergedStackCount();
            if (mergedStacks > 1)
                attributes.put("mergedStacks", String.valueOf(mergedStacks));
            // The key is built from the value attribute name, so subclasses that override that
            // name also change this key.
            if (mergeable.getMovedValue() > 0)
                attributes.put("moved" + TextUtils.capitalize(getValueAttributeName()), String.valueOf(mergeable.getMovedValue()));
            if (mergeable.getMovedCount() > 0)
                attributes.put("movedCount", String.valueOf(mergeable.getMovedCount()));
        }
    }

    protected void addSelfValueAttribute(Map<String, String> attributes, String prefix) {
        // In the hotspot view the self value is left out.
        if (!isHotspotMode())
            attributes.put(prefix + TextUtils.capitalize(getValueAttributeName()), String.valueOf(getSelfValue()));
    }

    @Override
    public String getExportElementName() {
        // Needs a parent; nodes directly below the root are exported as hotspots in the hotspot
        // view.
        if (getParent().getParent() == null && isHotspotMode())
            return "hotspot";
        return super.getExportElementName();
    }

    private boolean isHotspotMode() {
        return treeModel.getCallTreeView().isHotspotView();
    }

    /**
     * Choices in order: the special node's description, the deferred-operations text, the
     * split-cap explanation, and the truncated-traces text. Null means there is no text.
     */
    public String getSplitCapText() {
        if (nodeData instanceof SpecialNode)
            return ((SpecialNode)nodeData).getDescription();

        if (nodeData != null && SyntheticNodeType.DEFERRED_OPERATIONS.getCode() == nodeData.getLineNumber())
            return context.getDeferredOperationsDescription();

        if (methodInfo != null && methodInfo.isSplitCapReached()) {
            String oldHint = CommonViewsMessages.getText(
                    "reset.call.tree.split.cap",
                    "As a convenience, you can <b>reset the splitting cap counters</b> with the hyperlink to the left to record more splits separately right away."
            );
            // The reset hint is left out for offline sessions.
            return com.welneria.framework.gui.EdtRunner.wrapHtml(
                    400,
                    CommonViewsMessages.getString("call.tree.split.cap.description") +
                    com.welneria.framework.gui.EdtRunner.htmlBreak() +
                    (((FrontendFrame)getContext().getFrame()).getSessionState().isOffline() ? "" : oldHint + com.welneria.framework.gui.EdtRunner.htmlBreak()) +
                    CommonViewsMessages.getString("increase.call.tree.split.cap.description")
            );
        }

        if (methodInfo != null && methodInfo.getKind() == EntryKind.TRUNCATED_TRACES) {
            CallTreeView context = getContext();
            return com.welneria.framework.gui.EdtRunner.wrapHtml(450, context.getTruncatedTracesDescription());
        }

        return null;
    }

    /**
     * True only for a top-level node running `run()V` whose class is relevant and whose self value
     * is above 2% of its total. Example: total 1000 and self 25 pass, since 25 > 20.
     */
    public boolean isRunLoop() {
        if (isTopLevelNode()) {
            MethodDescriptor2 method = getCallInfo();
            ClassDescriptor2 classInfo = getClassInfo();
            if (classInfo == null || method == null ||
                classInfo.getKind() == EntryKind.CUMULATION_CLASS)
                return false;

            return method.getMethodName().equals("run") &&
                   method.getMethodSignature().equals("()V") &&
                   isRunMethodRelevant() &&
                   getSelfValue() > 0.02 * getTotalValue();
        }
        return false;
    }

    private boolean isRunMethodRelevant() {
        CallTreeView view = getContext();
        SessionConfig sessionConfig = getSessionConfig();
        // The class counts when the filter settings profile it or when the view does not filter
        // it.
        return sessionConfig.getFilterSettings().isProfiled(methodInfo, view.getSessionPanel().getClassRegistry()) ||
               !view.isFilteredClass(methodInfo);
    }

    @Override
    public boolean isMarked() {
        return context.isMarkedNode(this);
    }

    protected boolean appendMergeInfo(StringBuilder b) {
        // Nodes that are not merged return true without appending anything.
        if (getNodeData() instanceof MergedCallNode)
            return appendMergeDetails(b, (MergedCallNode) getNodeData());
        return true;
    }

    protected boolean appendMergeDetails(StringBuilder b, MergedCallNode node) {
        // Hook that appends nothing and returns true.
        return true;
    }

    /**
     * Provides tool tip text for a path in this tree.
     */
    @Override
    public String getTooltip(TreePath treePath) {
        // Split JavaScript nodes use the method name as the registry key and show the stack traces
        // joined by newlines. All other nodes render the label without colors, which forces full
        // names and details, and convert it to HTML.
        if (isSplitJavaScript()) {
            String style = getCallInfo().getMethodName();
            FrontendFrame mf = (FrontendFrame)getContext().getFrame();
            return mf.getJavaScriptStackRegistry().getStackTraces(style).stream()
                                 .map(Object::toString)
                                 .collect(Collectors.joining("\n"));
        }

        StringBuilder b = new StringBuilder();
        appendTo(b, true);
        return StyledLabelUtil.toHtml(b.toString());
    }

    private boolean isSplitJavaScript() {
        ClassDescriptor2 classInfo = getClassInfo();
        return classInfo != null &&
               classInfo.getKind() == EntryKind.SPLIT_JAVA_SCRIPT;
    }

    @Override
    public TooltipProvider.TooltipType getTooltipType(TreePath treePath) {
        // Keeps the tooltip type in step with the branch `getTooltip` takes.
        if (isSplitJavaScript())
            return TooltipProvider.TooltipType.JAVA_SCRIPT_STACKTRACE;
        return TooltipProvider.TooltipType.PLAIN;
    }

    /**
     * Resolves first so the descriptors are loaded. Synthetic, placeholder or unresolved methods
     * never have children; otherwise the node must not be a leaf and its data must report
     * children.
     */
    public boolean hasChildren() {
        resolve();

        if (method == null || method.isSyntheticMethod() || method.isPlaceholderMethod())
            return false;
        return !isLeaf() && nodeData.getChildCount() > 0;
    }

    /**
     * Merged nodes count as not merged only when nothing was moved into them; roots give false.
     */
    public boolean isNotMerged() {
        if (nodeData instanceof MergedCallNode)
            return ((MergedCallNode)nodeData).getMovedValue() == 0;
        return nodeData != null;
    }

    protected boolean isSyntheticOnly() {
        // Synthetic async nodes are treated specially only when the view splits at async points.
        return getContext().isSplitAtAsync() && isSyntheticNode();
    }

    protected boolean isSyntheticNode() {
        ClassDescriptor2 classInfo = getClassInfo();
        if (classInfo == null)
            return false;
        return isSyntheticAsync(classInfo, getLineNumber());
    }

    /**
     * Synthetic entries keep their type code in the line-number field, so the type is decoded from
     * it.
     */
    public static boolean isSyntheticAsync(ClassDescriptor2 classInfo, short lineNumber) {
        if (classInfo.getKind() != EntryKind.SYNTHETIC_NODE)
            return false;
        return SyntheticNodeType.fromCode(lineNumber).isAsyncExecution();
    }

    public boolean isMethodMerged() {
        ClassDescriptor2 theClassDescriptor = getEffectiveClassInfo();
        return theClassDescriptor != null && theClassDescriptor.isMerged();
    }

    private ClassDescriptor2 getEffectiveClassInfo() {
        ClassDescriptor2 classInfo = methodInfo;
        // For aggregation levels other than `METHOD`, a class found by the formatter replaces the
        // method's declaring class.
        if (getNameFormat() != AggregationLevel.METHOD) {
            ClassDescriptor2 separatelyLoadedClassInfo =
                    StackFrameFormatter.findNodeClass(method, getEntryResolver());
            if (separatelyLoadedClassInfo != null)
                classInfo = separatelyLoadedClassInfo;
        }
        return classInfo;
    }

    public boolean isCollapsible() {
        ClassDescriptor2 classInfo = getClassInfo();
        // The second check is non-null here, because it falls back to the same `methodInfo` that
        // `getClassInfo` has just returned.
        return classInfo != null && classInfo.isCollapsible() && getEffectiveClassInfo().isCollapsible();
    }

    public boolean isUnrecorded() {
        ClassDescriptor2 classInfo = getClassInfo();
        return classInfo != null && classInfo.getKind() == EntryKind.UNRECORDED;
    }

    /**
     * Presizes the child vector before bulk inserts, creating it if needed; zero or negative sizes
     * are ignored.
     */
    public void ensureChildCapacity(int needed) {
        if (needed <= 0)
            return;
        if (children == null)
            children = new Vector<>(needed);
        else
            children.ensureCapacity(needed);
    }

    public ObjectLocation getNodeKey() {
        // Keys combine the method id with the line number, and the node must have data.
        return new ObjectLocation(getNodeData().getMethodId(), getLineNumber());
    }
}
