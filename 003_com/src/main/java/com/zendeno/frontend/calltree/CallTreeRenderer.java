/*
 * Renders call tree rows and their tool tips, picking between placeholder rows, ordinary call
 * nodes and payload nodes. For each row, prepareRenderer resets the per-row state,
 * customizeStyledLabel sets icon and text and records tool tip hot ranges or an explanation, and
 * selectRendererComponent returns either this renderer or a panel that wraps it with an info
 * label. Tool tips are computed by rendering the hovered path again through getPathToolTip and
 * then matching the mouse x offset against the recorded ranges. Legend methods add entries for
 * placeholder, recursion, async and hot spot rows, depending on what the view reports it contains.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.FrameworkIcons;
import com.welneria.framework.gui.HtmlUtil;
import com.welneria.framework.gui.LabelSupport;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyledTreeRenderer;
import com.welneria.framework.gui.TreeTextSupport;
import com.welneria.framework.swing.ClientProperties;
import com.jidesoft.swing.StyledLabel;
import com.zendeno.config.Probe;
import com.zendeno.core.async.SuspendingCallNode;
import com.zendeno.core.calltree.CallNode;
import com.zendeno.core.calltree.MergedCallNode;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.model.options.InstrumentationMode;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.StyleResolver;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.tree.node.BaseTreeRenderer;
import com.zendeno.frontend.ui.tree.node.DecoratedIcon;
import com.zendeno.frontend.tree.node.NodeRenderIcon;
import com.zendeno.frontend.ui.tree.node.PayloadTreeNode;
import com.zendeno.frontend.tree.node.TreeIcons;
import com.zendeno.frontend.tree.node.TreeTooltipProvider;
import com.zendeno.frontend.ui.tree.node.legend.Legend;
import com.zendeno.frontend.ui.tree.node.legend.LegendEntry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The subclass decides the placeholder texts and may replace the node label or the display string;
 * everything else, including tool tips and legend entries, is handled here.
 */
public abstract class CallTreeRenderer extends BaseTreeRenderer
        implements StyledTreeRenderer, TreeTooltipProvider {

    /**
     * The same icon objects are used for placeholder rows and for their legend entries, so the
     * legend matches what the tree paints.
     */
    protected static final Icon waitingIcon = StyleResolver.WAITING_ICON;
    protected static final Icon missingIcon = StyleResolver.MISSING_ICON;

    /**
     * These renderer objects are created once and reused for every row, so their state always
     * reflects only the row painted most recently.
     */
    private CallTreeView context;
    private NodeLabel nodeRenderer;
    private NodeIcon iconRenderer;
    private RendererPanel legendPanel;
    private ExplanationLabel explanationLabel;
    // Horizontal pixel ranges of the current row that show a tool tip
    private List<TextRange> hotRanges = new ArrayList<TextRange>();

    /**
     * The panel is not opaque, so the tree's selection and row background still show through
     * around the wrapped label.
     */
    public CallTreeRenderer(CallTreeView context) {
        this.context = context;
        // This overridable hook runs during construction, before any subclass field initializers,
        // so an override must not depend on subclass fields.
        nodeRenderer = createNodeRenderer(context);
        iconRenderer = new NodeIcon(context);
        legendPanel = new RendererPanel();
        legendPanel.setOpaque(false);
        explanationLabel = new ExplanationLabel();
    }

    /**
     * Default node label; subclasses override this to supply their own label type.
     */
    protected NodeLabel createNodeRenderer(CallTreeView context) {
        return new NodeLabel(context);
    }

    protected abstract String getWaitingText();
    protected abstract String getMissingText();

    /**
     * Aggregation level is delegated to the view, so it follows the view's current setting.
     */
    @Override
    protected AggregationLevel getAggregationLevel() {
        return context.getAggregationLevel();
    }

    @Override
    protected boolean isPlainRendering() {
        return false;
    }

    /**
     * Clears state left over from the previous row, so hot ranges and panel children never leak
     * into the row being rendered now.
     */
    @Override
    protected void prepareRenderer(JTree tree, Object value,
            boolean isSelected, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {

        super.prepareRenderer(
                tree, value, isSelected, expanded, leaf, row, hasFocus);
        hotRanges.clear();
        // Emptying the panel also detaches this renderer from it, and selectRendererComponent then
        // falls back to the plain renderer.
        if (legendPanel.getComponentCount() > 0) {
            legendPanel.removeAll();
        }
    }

    @Override
    protected void customizeStyledLabel(
            JTree tree, Object value,
            boolean isSelected, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {

        super.customizeStyledLabel(tree, value, isSelected, expanded, leaf, row, hasFocus);

        // Three cases are handled: placeholder call nodes, real call nodes, and payload nodes; any
        // other value keeps the base styling only.
        if (value instanceof CallTreeNode) {
            CallTreeNode node = (CallTreeNode) value;
            // Placeholders stand for data that has not been loaded yet; an attached connection
            // means it may still arrive, otherwise it is no longer available.
            if (CallNode.isPlaceholder(node.getCallNode())) {
                Icon icon;
                String text;
                // The session must be a FrontendSession here, or the cast fails.
                if (((FrontendSession) context.getSession()).getConnection().isAttached()) {
                    icon = waitingIcon;
                    text = getWaitingText();
                } else {
                    icon = missingIcon;
                    text = getMissingText();
                }
                setIcon(icon);
                setText(text);
            } else {
                // One shared node label is pointed at this node and used as the icon, so it has to
                // be set before it is painted.
                nodeRenderer.setNode(node);
                setIcon(nodeRenderer);
                StyledLabelUtil.setStyledText(this, toDisplayString(value), node);
                // Subclass customization runs after icon and styled text are set, so it can adjust
                // both.
                customizeNode(node);
                String explanation = node.getExplanation();
                // A row with an explanation returns early and records no hot ranges; its tool tip
                // comes from RendererPanel.getToolTipAt instead.
                if (explanation != null) {
                    explanationLabel.setExplanation(explanation);
                    // Wrapping this renderer in the panel makes the panel non-empty, which is what
                    // makes selectRendererComponent return it.
                    legendPanel.add(this, BorderLayout.CENTER);
                    legendPanel.add(explanationLabel, BorderLayout.EAST);
                    return;
                }
                String explanationHtml = describeNodeState(node);
                if (explanationHtml != null) {
                    // The state icon sits one icon width in, or two when a leading icon comes
                    // first; with 16-pixel icons the range is 16 to 32, or 32 to 48.
                    int offset = (node.hasLeadingIcon() ? 2 : 1) * NodeRenderIcon.getSelectedIconWidth();
                    hotRanges.add(new TextRange(offset, offset + NodeRenderIcon.getSelectedIconWidth(), explanationHtml));
                }
                // The self-time note is attached to the marker area of the node label, not to an
                // icon slot.
                if (node.hasSignificantUnprofiledSelfTime()) {
                    String htmlText = HtmlUtil.wrap(400,
                            CommonMessages.getText("unprofiled.thread.entry.node.explanation",
                                    "This unprofiled thread entry node has a <b>significant self-time</b> that is due to your call tree filter settings.<br/>"
                                    + "<br/>"
                                    + "Other unprofiled classes are called before any profiled classes are encountered in the call tree. The combined self-time of all those unprofiled classes "
                                    + "is attributed to this top-level node."));
                    int gap = nodeRenderer.getMarkerOffset();
                    hotRanges.add(new TextRange(gap, gap + nodeRenderer.getMarkerWidth(), htmlText));
                }
            }
        } else if (value instanceof PayloadNode) {
            // For a deferred payload with a known probe, the range covers the second icon slot,
            // starting one icon width in.
            PayloadNode payloadNode = (PayloadNode) value;
            String description = describeDeferredCall(payloadNode);
            if (description != null) {
                int iconWidth = NodeRenderIcon.getSelectedIconWidth();
                hotRanges.add(new TextRange(iconWidth, iconWidth + NodeRenderIcon.getSelectedIconWidth(), description));
            }
        }
    }

    /**
     * The decision depends only on whether customizeStyledLabel filled the panel for this row.
     */
    @Override
    protected Component selectRendererComponent(
            Component rendererComponent,
            JTree tree, Object value,
            boolean isSelected, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {

        if (legendPanel.getComponentCount() > 0) {
            return legendPanel;
        } else {
            return super.selectRendererComponent(
                    rendererComponent,
                    tree, value, isSelected, expanded, leaf, row, hasFocus);
        }
    }

    /**
     * One icon object is reused and overwritten on each call, so the returned icon reflects only
     * the latest node; the node must be a PayloadNode for the cast.
     */
    @Override
    protected Icon getPayloadIcon(PayloadTreeNode node) {
        iconRenderer.setIcon(getContext().getIcon((Object) node));
        iconRenderer.setNode((PayloadNode) node);
        return iconRenderer;
    }

    /**
     * Builds the HTML tool tip for the state icon, or returns null when there is nothing to
     * explain.
     */
    private String describeNodeState(CallTreeNode node) {
        CallNode callNode = node.getCallNode();
        if (callNode instanceof MergedCallNode) {
            MergedCallNode mergedNode = (MergedCallNode) callNode;
            // Stitched recursions take precedence; merged stacks are only described when more than
            // one was merged, since a single stack is the normal case.
            int pseudoRecursions = mergedNode.getStitchedRecursionCount();
            if (pseudoRecursions > 0) {
                return CommonMessages.getString("0.recursive.calls.stitched.back.description", pseudoRecursions);
            } else if (mergedNode.getMergedStackCount() > 1) {
                return CommonMessages.getString("0.stacks.merged.description", mergedNode.getMergedStackCount());
            }
        } else if (callNode instanceof SuspendingCallNode) {
            SuspendingCallNode suspendingNode = (SuspendingCallNode) callNode;
            // Non-suspending nodes of this type fall through to null.
            if (suspendingNode.isSuspending()) {
                int suspendCount = suspendingNode.getSuspensionCount();
                // A positive count describes actual calls against suspensions, wrapped at 400
                // pixels; the wording depends on whether the view aggregates by method.
                if (suspendCount > 0) {
                    if (context.getAggregationLevel() == AggregationLevel.METHOD) {
                        return HtmlUtil.wrap(400,
                                CommonMessages.getString("method.suspended.invocations.description",
                                        callNode.getCallCount(), suspendCount));
                    } else {
                        return HtmlUtil.wrap(400,
                                CommonMessages.getString("aggregated.methods.suspended.invocations.description",
                                        callNode.getCallCount(), suspendCount));
                    }
                } else {
                    // With no counted suspensions, the wording depends on the aggregation level
                    // and, at method level, on whether recording uses instrumentation.
                    if (context.getAggregationLevel() == AggregationLevel.METHOD) {
                        if (((FrontendSession) context.getSession()).getSettings().getRecordingMode() == InstrumentationMode.INSTRUMENTATION) {
                            return CommonMessages.getString("method.suspended.entered.more.often.description");
                        } else {
                            return CommonMessages.getString("method.suspended.description");
                        }
                    } else {
                        return CommonMessages.getString("aggregated.methods.suspended.entered.more.often.description");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null unless the payload is deferred and the view can resolve a probe for it, so no
     * hot range is added otherwise.
     */
    private String describeDeferredCall(PayloadNode node) {
        if (node.getPayload().isDeferred()) {
            Probe probe = context.getProbe(node);
            if (probe != null) {
                return context.getDeferredDescription(probe);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Hook for the text of a call node; the default is the node's toString.
     */
    protected String toDisplayString(Object value) {
        return value.toString();
    }

    /**
     * The name is searched for inside the segment text, and a missing name gives -1, which is
     * clamped to 0 so the offset stays at the segment start; the node must implement TreeNodeName
     * or the cast fails.
     */
    @Override
    protected int getNameOffset(
            TreeNode treeNode,
            String segmentText) {

        return Math.max(0, segmentText.indexOf(((TreeNodeName) treeNode).getName()));
    }

    /**
     * Empty hook for subclasses, called for every non-placeholder call node.
     */
    protected void customizeNode(CallTreeNode node) {
    }

    protected CallTreeView getContext() {
        return context;
    }

    /**
     * The path's last node is rendered again as unselected and unfocused at row 0, which refills
     * hotRanges and the panel for that node before the provider is asked for the tool tip.
     */
    @Override
    public String getPathToolTip(
            TreePath treePath, Rectangle rowRect, MouseEvent event) {

        Component rendererComponent = getTreeCellRendererComponent(context.getTree(),
                    treePath.getLastPathComponent(), false, false, false, 0, false);
        // Both this renderer and RendererPanel implement the provider interface, so the check
        // passes for either component that may be returned.
        if (rendererComponent instanceof TreeTooltipProvider) {
            TreeTooltipProvider tooltipProviderRenderer = (TreeTooltipProvider) rendererComponent;
            return tooltipProviderRenderer.getToolTipAt(event, rowRect);
        } else {
            return null;
        }
    }

    /**
     * Placeholder entries are always added; recursion and async entries only when the view reports
     * such nodes.
     */
    @Override
    public void addLegendEntries(Legend legend) {
        super.addLegendEntries(legend);
        legend.add(LegendEntry.create(waitingIcon, CommonMessages.getString("legend.waiting.for.data"),
                CommonMessages.getText("legend.waiting.for.data",
                        "The entire tree data is stored in the profiling agent in the profiled JVM. "
                        + "If you see this icon, the ZendeNo GUI has requested data from the profiling agent, but has <b>not yet received it</b>. "
                        + "<p>If you see this icon for a long time, something may have gone wrong.</p>")));
        legend.add(LegendEntry.create(missingIcon, CommonMessages.getString("legend.missing.data"),
                CommonMessages.getText("legend.missing.data",
                        "The entire tree data is stored in the profiling agent in the profiled JVM. "
                        + "The ZendeNo GUI caches a few levels as well as levels that you have already accessed. "
                        + "If you see this icon, the profiled JVM has been <b>detached or terminated</b> and the requested data is no longer available."
                        + "<p>To avoid the JVM from terminating, change the \"JVM exit action\" setting in the session startup dialog.</p>")));

        // The recursion descriptions embed the related icons as inline HTML through the {0} and
        // {1} format arguments.
        if (getContext().hasRecursionNodes()) {
            legend.add(LegendEntry.create(new DecoratedIcon(TreeIcons.RECURSIVE_CALL),
                    CommonMessages.getString("legend.recursive.call"),
                    CommonMessages.buildHtml("legend.recursive.call",
                            "This icon indicates that any further calls are merged higher up in the call stack and not shown separately below this node."
                            + "<p>When recursions are collapsed and a recursive call is made, the subsequent call tree is <b>stitched back at an equivalent ancestor node</b> "
                            + "that is marked with a {0,comment:icon} recursion entry point icon.</p>").format(HtmlUtil.iconHtml(TreeIcons.RECURSION_ENTRY_POINT))));
            legend.add(LegendEntry.create(TreeIcons.RECURSION_ENTRY_POINT,
                    CommonMessages.getString("legend.recursion.entry.point"),
                    CommonMessages.buildHtml("legend.recursion.entry.point",
                            "This icon indicates the target of a recursive call>. The invocation count will include calls from recursive calls further down in the call tree. "
                            + "You can hover the mouse over the icon to see the number of recursions."
                            + "<p>All recursive calls are <b>stitched back</b> to this node so that the same method will not occur again in the descendant call tree. "
                            + "Descendant call stacks that have been merged from different recursive calls are marked with {0,comment:icon} special icons down to the {1,comment:icon} "
                            + "recursive calls whose call tree is removed.</p>").format(
                                    HtmlUtil.iconHtml(TreeIcons.MERGED_RECURSIVE_STACKS), HtmlUtil.iconHtml(TreeIcons.RECURSIVE_CALL))));
            legend.add(LegendEntry.create(TreeIcons.MERGED_RECURSIVE_STACKS,
                    CommonMessages.getString("legend.merged.recursive.call.stacks"),
                    CommonMessages.buildHtml("legend.merged.recursive.call.stacks",
                            "When recursions are merged at their topmost {0,comment:icon} recursion entry point, the descendant call tree includes calls from different call "
                            + "stack depths down to the {1,comment:icon} recursive calls."
                            + "<p>You can hover the mouse over the icon to see how many merged recursions contribute to this node.</p>").format(
                                    HtmlUtil.iconHtml(TreeIcons.RECURSION_ENTRY_POINT), HtmlUtil.iconHtml(TreeIcons.RECURSIVE_CALL))));
        }
        if (getContext().hasAsyncNodes()) {
            legend.add(LegendEntry.create(new DecoratedIcon(TreeIcons.INLINED_ASYNC_EXECUTION),
                    CommonMessages.getString("legend.inlined.async.execution"),
                    CommonMessages.getText("legend.inlined.async.execution",
                            "Async executions that are <b>performed on other threads</b> are inlined below this node. Unless an option is explicitly chosen, "
                            + "the time of the inlined call tree is not added to the parent nodes."
                            + "<p>Async executions may already have been inline in the original call tree. This is because the call stack is the same across multiple threads "
                            + "(such as for Kotlin coroutine sequence generators) or the async mechanism has deferred dispatching to other threads (such as for Kotlin coroutines launched "
                            + "with <tt>launch(Unconfined)</tt>). The part of the execution that was already inline is then noted separately.</p>")));
            legend.add(LegendEntry.create(new DecoratedIcon(TreeIcons.SUSPENDED_TIME),
                    CommonMessages.getString("legend.suspended.time"),
                    CommonMessages.getText("legend.suspended.time",
                            "Some async executions, such as Kotlin coroutines, may be suspended during their execution. This time will not show up in other thread states "
                            + "but is part of the specific async execution mechanism. The total time until the async call is complete must take this time into account."
                            + "<p>You can choose whether to display suspended times or not, depending on whether you are interested in the CPU time or in the wall clock time of async "
                            + "executions.</p>")));
            legend.add(LegendEntry.create(new DecoratedIcon(TreeIcons.SUSPENDING_METHOD),
                    CommonMessages.getString("legend.suspending.method"),
                    CommonMessages.buildHtml("legend.suspending.method",
                            "Some async executions, such as Kotlin coroutines, can allow execution to be suspended. After the suspension, execution may continue on a different thread. "
                            + "If such suspensions occur, nodes of this type are created. The {0,comment:icon} suspended time nodes will show the total time for these suspensions."
                            + "<p>The tool tip on this icon will show the number of actual calls versus the semantic invocations of the method.</p>").format(
                                    HtmlUtil.iconHtml(TreeIcons.SUSPENDED_TIME))));
        }
    }

    /**
     * A recursion entry point is reported instead of a merged recursion, so a node flagged as both
     * only contributes the entry point icon.
     */
    @Override
    public void collectLegendItems(
            DefaultMutableTreeNode node, Set<Object> legendLines) {

        super.collectLegendItems(node, legendLines);
        if (node instanceof CallTreeNode) {
            CallTreeNode callTreeNode = (CallTreeNode) node;
            if (callTreeNode.isRecursionEntryPoint()) {
                legendLines.add(TreeIcons.RECURSION_ENTRY_POINT);
            } else if (callTreeNode.isMergedRecursion()) {
                legendLines.add(TreeIcons.MERGED_RECURSIVE_STACKS);
            }
        }
    }

    /**
     * Views that don't use the default payload legend get probe wording, with the JDBC probe name
     * filled into {0}.
     */
    @Override
    protected String getPayloadContainerLegendText() {
        if (context.usesDefaultPayloadLegend()) {
            return super.getPayloadContainerLegendText();
        }
        return CommonMessages.buildHtml("legend.probe.view.payload.container",
                "If there are nested operations of other recorded probes, they are displayed as children of the displayed payloads, <b>grouped by their probe type.</b>"
                + "<p>For example, the JPA probe shows the executed JDBC statements in a \"{0}\" node.</p>").format(Probe.JDBC);
    }

    @Override
    protected String getPayloadLegendText() {
        if (context.usesDefaultPayloadLegend()) {
            return super.getPayloadLegendText();
        }
        return CommonMessages.buildHtml("legend.probe.view.payload",
                "A probe payload represents <b>high-level data</b> captured by a probe."
                + "<p>For example, the {0} probe records the SQL statements of JDBC operations. "
                + "Payload nodes are shown directly below the last method node. "
                + "Due to the configured call tree recording filters, this may not be the actual method that causes the probe operation.</p>").format(Probe.JDBC);
    }

    /**
     * Level entries exist only in hot spot views: level 1 for hot spots and level 2 for their
     * backtraces.
     */
    @Override
    public void addLevelLegendEntries(Legend legend) {
        if (context.isHotSpots()) {
            legend.add(LegendEntry.create("Top", CommonMessages.getString("legend.hot.spot"),
                    CommonMessages.getText("legend.hot.spot",
                            "Hot spots are only present the top-level. " +
                            "The <b>table columns</b> only apply to hot spots.<p>When you expand a hot spot, you open a tree of " +
                            "cumulated backtraces that is not part of the table structure.</p>")).withLevel(1));
            legend.add(LegendEntry.create("Nested",
                    CommonMessages.getString("legend.backtrace.from.hot.spot"),
                    CommonMessages.getText("legend.backtrace.from.hot.spot",
                            "Hot spots at the top level can be expanded to show their <b>cumulated backtraces</b>." +
                            "<p>Each backtrace node shows the contribution of the current call stack to the hot spot. " +
                            "All measurements do not refer to the node itself, but show the contribution to the corresponding measurements on the hot spot node.</p>")).withLevel(2));
        }
    }

    /**
     * The mouse x is made relative to the row, and ranges are half-open: with a row starting at
     * 40, a click at 60 gives 20, which matches a 16 to 32 range; the first match wins.
     */
    @Override
    public String getToolTipAt(MouseEvent event, Rectangle rectangle) {
        int x = (event.getX() - rectangle.x);
        for (TextRange range : hotRanges) {
            if (x >= range.getStart() && x < range.getEnd()) {
                return range.getText();
            }
        }
        return null;
    }

    /**
     * Shows an info icon to the right of an explained row; the explanation is not painted and only
     * serves as the tool tip.
     */
    public static class ExplanationLabel
            extends JLabel {

        private String explanation;

        public ExplanationLabel() {
            super(FrameworkIcons.INFO);
            // Marks the label as a renderer component through a framework client property.
            putClientProperty(ClientProperties.RENDERER_COMPONENT, true);
        }

        public String getExplanation() {
            return explanation;
        }

        public void setExplanation(String explanation) {
            this.explanation = explanation;
        }

    }

    /**
     * Wraps this renderer at the center and the explanation label at the east, and passes text,
     * styled label and tool tip lookups back to the owning renderer.
     */
    public class RendererPanel
            extends JPanel
            implements TreeTextSupport.TextSource, LabelSupport.StyledLabelProvider, TreeTooltipProvider {

        final CallTreeRenderer owner = CallTreeRenderer.this;

        public RendererPanel() {
            super(new BorderLayout());
        }

        @Override
        public String getText() {
            return owner.getText();
        }

        /**
         * Returns the first StyledLabel child in add order, or null when the panel holds none.
         */
        @Override
        public StyledLabel getStyledLabel() {
            int componentCount = getComponentCount();
            for (int i = 0; i < componentCount; i++) {
                Component component = getComponent(i);
                if (component instanceof StyledLabel) {
                    return (StyledLabel) component;
                }
            }
            return null;
        }

        @Override
        public String getToolTipAt(MouseEvent event, Rectangle rectangle) {
            // Points past the wrapped renderer's preferred width fall on the explanation label, so
            // only they get the explanation as tool tip.
            if (event.getX() - rectangle.x > owner.getPreferredSize().width) {
                return owner.explanationLabel.getExplanation();
            } else {
                return null;
            }
        }

    }

    /**
     * An immutable pixel span, inclusive start and exclusive end, relative to the row, with the
     * HTML tool tip shown for it.
     */
    private static class TextRange {

        private int start;
        private int end;
        private String text;

        public TextRange(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getText() {
            return text;
        }

    }

}
