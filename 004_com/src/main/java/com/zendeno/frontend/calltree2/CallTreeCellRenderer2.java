/*
 * Draws each row of a call tree and records what the mouse should show over parts of that row. A
 * placeholder node gets a waiting icon or a missing icon, depending on whether the session is
 * still waiting for data. An ordinary call node gets a bar icon and styled text. It is then drawn
 * either inside a panel with a hint icon on the right (when the node has a tooltip), or alone with
 * pixel hover regions. getToolTipText draws the hovered row again so that those regions describe
 * that row, then asks the returned component for the hint under the mouse. The class also adds its
 * icons and explanations to the tree legend.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.common.HtmlExport;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HintSupport;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.StyledLabelSupport;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ToolTipProvider;
import com.jidesoft.swing.StyledLabel;
import com.zendeno.backend.ProbeType;
import com.zendeno.core.calltree.AsyncNode;
import com.zendeno.core.config.settings.AggregationLevel;
import com.zendeno.core.config.settings.ProfilingMode;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.events.MergedCallTree;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.tree.legend.DataNode;
import com.zendeno.frontend.tree.legend.HintLocator;
import com.zendeno.frontend.tree.legend.IconWrapper;
import com.zendeno.frontend.tree.legend.LegendCellRenderer;
import com.zendeno.frontend.tree.legend.LegendIcon;
import com.zendeno.frontend.tree.legend.entry.ModelList;
import com.zendeno.frontend.tree.legend.entry.TreeHelper;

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
 * Subclasses supply the placeholder texts and may replace the bar model, the node text and the
 * per-node preparation step.
 */
public abstract class CallTreeCellRenderer2 extends LegendCellRenderer
        implements ToolTipProvider, HintLocator {
    /**
     * Shared with FrameContext and used both for placeholder cells and for the legend entries in
     * populate.
     */
    protected static final Icon waitingIcon = FrameContext.waitingIcon;
    protected static final Icon missingIcon = FrameContext.missingIcon;

    /**
     * Supplies the aggregation level, the session, the tree, node filters and probe descriptions
     * used while drawing.
     */
    private CallTreeView view;
    /**
     * One bar model is reused for every row: it is updated for each node before being set as the
     * icon, and its bar position defines the hot spot hover region.
     */
    private ThreadTreeBarModel barIcon;
    private PayloadNodeIconRenderer payloadIconRenderer;
    /**
     * Reused container for rows that show a hint icon; its children are removed at the start of
     * each render call.
     */
    private CellPanel payloadPanel;
    private HintLabel hintLabel;
    /**
     * Hover spans in pixels, measured from the cell's left edge. The list is rebuilt on every
     * render call, so it only ever describes the row drawn most recently.
     */
    private List<HitRegion> regions = new ArrayList<HitRegion>();

    /**
     * The bar model comes from the overridable createNodeRenderer factory; all other helpers are
     * created directly.
     */
    public CallTreeCellRenderer2(CallTreeView view) {
        this.view = view;
        barIcon = createNodeRenderer(view);
        payloadIconRenderer = new PayloadNodeIconRenderer(view);
        payloadPanel = new CellPanel();
        payloadPanel.setOpaque(false);
        hintLabel = new HintLabel();
    }

    /**
     * Hook for a different bar model; the constructor calls it once.
     */
    protected ThreadTreeBarModel createNodeRenderer(CallTreeView view) {
        return new ThreadTreeBarModel(view);
    }

    /**
     * Shown for a placeholder node while the session is waiting for data; getMissingText is used
     * otherwise.
     */
    protected abstract String getLoadingText();
    protected abstract String getMissingText();

    @Override
    protected AggregationLevel getAggregationLevel() {
        return view.getAggregationLevel();
    }

    @Override
    protected boolean showsBridgeNodes() {
        return false;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The same renderer, region list and panel serve every row, so old state must go first.
        // Otherwise a previous row's regions would answer hover queries for this row, and the
        // panel would still hold old children.
        regions.clear();
        if (payloadPanel.getComponentCount() > 0)
            payloadPanel.removeAll();

        // The superclass sets the default look first; the branches below then override the icon
        // and text.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof CallTreeNode) {
            CallTreeNode node = (CallTreeNode) value;
            if (CallTreeNode2.isPlaceholder(node.getMethod())) {
                Icon icon;
                String text;
                // The session is read at draw time, so a placeholder switches from the waiting
                // look to the missing look once the session stops waiting.
                if (((MainWindow) view.getMainWindow()).getSession().isWaitingForData()) {
                    icon = CallTreeCellRenderer2.waitingIcon;
                    text = getLoadingText();
                } else {
                    icon = missingIcon;
                    text = getMissingText();
                }
                setIcon(icon);
                setText(text);
            } else {
                // The bar must be updated before setIcon so that the icon paints this node's
                // values and not the previous row's.
                barIcon.update(node);
                setIcon(barIcon);
                StyledLabelUtil.setStyledText(this, textOf(value), node);
                // Runs after the icon and text are set, so a subclass can adjust them.
                prepareNode(node);

                // A node with a tooltip returns the panel instead of this renderer, and no hover
                // regions are recorded for it. Hover then goes through CellPanel.getHintAt. Adding
                // this renderer to the panel moves it into that container.
                String tooltip = node.getTooltip();
                if (tooltip != null) {
                    hintLabel.setHintText(tooltip);
                    payloadPanel.add(this, BorderLayout.CENTER);
                    payloadPanel.add(hintLabel, BorderLayout.EAST);
                    return payloadPanel;
                }

                // hover region over the icon slot next to the node icon
                String callsDescription = describeCalls(node);
                if (callsDescription != null) {
                    // Top-level nodes have one extra 16-pixel slot before the icon. A top-level
                    // node's region is therefore 32 to 48 and any other node's is 16 to 32, with
                    // the end excluded by getHintAt.
                    int start = (node.isTopLevel() ? 2 : 1) * 16;
                    regions.add(new HitRegion(start, start + 16, callsDescription));
                }

                // The explanation covers exactly the bar's horizontal span, taken from the bar
                // model after it was updated for this node.
                if (node.isThreadRunHotspot()) {
                    String description = GuiUtils.wrapInDiv(400, FrontendMessages.getHtml("unprofiled.thread.entry.node.explanation", "This unprofiled thread entry node has a <b>significant self-time</b> that is due to your call tree filter settings.<br/><br/>Other unprofiled classes are called before any profiled classes are encountered in the call tree. The combined self-time of all those unprofiled classes is attributed to this top-level node."));
                    int barX = barIcon.getBarX();
                    regions.add(new HitRegion(barX, barX + barIcon.getBarWidth(), description));
                }
            }
        } else if (value instanceof PayloadNode) {
            // Payload rows use a fixed 16 to 32 pixel slot, and they get it only when
            // describeDeferredProbe finds a description.
            String deferredProbeDescription = describeDeferredProbe((PayloadNode) value);
            if (deferredProbeDescription != null) {
                int start = 16;
                regions.add(new HitRegion(start, start + 16, deferredProbeDescription));
            }
        }
        // Reached for placeholders, for nodes without a tooltip, for payload nodes and for any
        // other value.
        return this;
    }

    /**
     * Returns the same shared icon object on every call, set up for the given node. The cast means
     * the node passed in must be a PayloadNode.
     */
    @Override
    protected Icon iconFor(DataNode dn) {
        payloadIconRenderer.setIcon(getView().getNodeIconFor(dn));
        payloadIconRenderer.setPayloadNode((PayloadNode) dn);
        return payloadIconRenderer;
    }

    /**
     * Returns null unless one case below applies; null means no hover region. For a merged tree, a
     * positive recursion count wins over the merged stack count, and a single stack gives nothing.
     * For an async node, only suspended nodes get text. When suspended invocations were counted,
     * the text shows call count and suspended count in bold. Otherwise the wording depends on the
     * aggregation level and, at method level, on whether the session uses instrumentation.
     */
    private String describeCalls(CallTreeNode node) {
        String description = null;
        CallTreeNode2 method = node.getMethod();
        if (method instanceof MergedCallTree) {
            MergedCallTree mergedMethod = (MergedCallTree) method;
            int recursionCount = mergedMethod.getRecursionCount();
            if (recursionCount > 0)
                description = FrontendMessages.getMessage("0.recursive.calls.stitched.back.description", recursionCount);
            else if (mergedMethod.getMergedStackCount() > 1)
                description = FrontendMessages.getMessage("0.stacks.merged.description", mergedMethod.getMergedStackCount());
        } else if (method instanceof AsyncNode) {
            AsyncNode asyncNode = (AsyncNode) method;
            if (asyncNode.isSuspended()) {
                int suspendedCount = asyncNode.getSuspendedCount();
                if (suspendedCount > 0) {
                    if (view.getAggregationLevel() == AggregationLevel.METHOD)
                        description = GuiUtils.wrapInDiv(400, FrontendMessages.getBoldArgumentsHtml("method.suspended.invocations.description", method.getCallCount(), suspendedCount));
                    else
                        description = GuiUtils.wrapInDiv(400, FrontendMessages.getBoldArgumentsHtml("aggregated.methods.suspended.invocations.description", method.getCallCount(), suspendedCount));
                } else if (view.getAggregationLevel() == AggregationLevel.METHOD) {
                    if (((MainWindow) view.getMainWindow()).getSession().getProfilingMode() == ProfilingMode.INSTRUMENTATION)
                        description = FrontendMessages.getMessage("method.suspended.entered.more.often.description");
                    else
                        description = FrontendMessages.getMessage("method.suspended.description");
                } else
                    description = FrontendMessages.getMessage("aggregated.methods.suspended.entered.more.often.description");
            }
        }
        return description;
    }

    /**
     * Gives a description only when the payload is deferred and the view maps the node to a probe
     * type; every other case yields null.
     */
    private String describeDeferredProbe(PayloadNode pn) {
        if (pn.getPayload().isDeferred()) {
            ProbeType probeType = view.getNodeFilter(pn);
            if (probeType != null)
                return view.getProbeDescription(probeType);
        }
        return null;
    }

    /**
     * Default node text is toString; subclasses may override it to change what is styled and
     * displayed.
     */
    protected String textOf(Object value) {
        return value.toString();
    }

    /**
     * The node must be a ThreadTreeItem. The result is never negative, because a not-found result
     * of -1 is clamped to 0.
     */
    @Override
    protected int findMatchIndex(TreeNode node, String searchTerm) {
        return Math.max(0, searchTerm.indexOf(((ThreadTreeItem) node).getText()));
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void prepareNode(CallTreeNode node) {
    }

    protected CallTreeView getView() {
        return view;
    }

    @Override
    public String getToolTipText(TreePath path, Rectangle bounds, MouseEvent event) {
        Component renderer = getTreeCellRendererComponent(view.getTree(), path.getLastPathComponent(), false, false, false, 0, false);
        // The returned component is either this renderer, which looks up its regions, or the
        // CellPanel, which looks at the hint icon area.
        if (renderer instanceof HintLocator)
            return ((HintLocator) renderer).getHintAt(event, bounds);
        return null;
    }

    @Override
    public void populate(ModelList model) {
        // The waiting and missing entries are always added. The three recursion entries are added
        // only when selection is enabled, and the three async entries only when multi-select is
        // on. The {0} and {1} placeholders in the texts are filled with inline icon HTML by
        // format.
        super.populate(model);
        model.add(TreeHelper.createEntry(waitingIcon, FrontendMessages.getMessage("legend.waiting.for.data"), FrontendMessages.getHtml("legend.waiting.for.data", "The entire tree data is stored in the profiling agent in the profiled JVM. If you see this icon, the ZendeNo GUI has requested data from the profiling agent, but has <b>not yet received it</b>. " +
                                                                                                                                                                                                                       "<p>If you see this icon for a long time, something may have gone wrong.</p>")));
        model.add(TreeHelper.createEntry(missingIcon, FrontendMessages.getMessage("legend.missing.data"), FrontendMessages.getHtml("legend.missing.data", "The entire tree data is stored in the profiling agent in the profiled JVM. The ZendeNo GUI caches a few levels as well as levels that you have already accessed. If you see this icon, the profiled JVM has been <b>detached or terminated</b> and the requested data is no longer available." +
                                                                                                                                                                                                                        "<p>To avoid the JVM from terminating, change the \"JVM exit action\" setting in the session startup dialog.</p>")));
        if (getView().isSelectionEnabled()) {
            model.add(TreeHelper.createEntry(new IconWrapper(LegendIcon.RECURSIVE_CALL), FrontendMessages.getMessage("legend.recursive.call"), FrontendMessages.buildHtml("legend.recursive.call", "This icon indicates that any further calls are are merged higher up in the call stack and not shown separately below this node." +
                                                                                                                                                                                                                                        "<p>When recursions are collapsed and a recursive call is made, the subsequent call tree is <b>stitched back at an equivalent ancestor node</b> that is marked with a {0,comment:icon} recursion entry point icon.</p>").
                    format(SwingLafUtils.iconHtml(LegendIcon.RECURSION_ENTRY))));

            model.add(TreeHelper.createEntry(LegendIcon.RECURSION_ENTRY, FrontendMessages.getMessage("legend.recursion.entry.point"), FrontendMessages.buildHtml("legend.recursion.entry.point", "This icon indicates the target of a recursive call>. The invocation count will include calls from recursive calls further down in the call tree. You can hover the mouse over the icon to see the number of recursions." +
                                                                                                                                                                                                                                                               "<p>All recursive calls are <b>stitched back</b> to this node so that the same method will not occur again in the descendant call tree. Descendant call stacks that have been merged from different recursive calls are marked with {0,comment:icon} special icons down to the {1,comment:icon} recursive calls whose call tree is removed.</p>").
                    format(SwingLafUtils.iconHtml(LegendIcon.MERGED_RECURSION),
                                  SwingLafUtils.iconHtml(LegendIcon.RECURSIVE_CALL))));

            model.add(TreeHelper.createEntry(LegendIcon.MERGED_RECURSION, FrontendMessages.getMessage("legend.merged.recursive.call.stacks"), FrontendMessages.buildHtml("legend.merged.recursive.call.stacks", "When recursions are merged at their topmost {0,comment:icon} recursion entry point, the descendant call tree includes calls from different call stack depths down to the {1,comment:icon} recursive calls." +
                                                                                                                                                                                                                                                                                          "<p>You can hover the mouse over the icon to see how many merged recursions contribute to this node.</p>").
                    format(SwingLafUtils.iconHtml(LegendIcon.RECURSION_ENTRY),
                                  SwingLafUtils.iconHtml(LegendIcon.RECURSIVE_CALL))));
        }
        if (getView().isMultiSelect()) {
            model.add(TreeHelper.createEntry(new IconWrapper(LegendIcon.INLINED_ASYNC), FrontendMessages.getMessage("legend.inlined.async.execution"), FrontendMessages.getHtml("legend.inlined.async.execution", "Async executions that are <b>performed on other threads</b> are inlined below this node. Unless an option is explicitly chosen, the time of the inlined call tree is not added to the parent nodes." +
                                                                                                                                                                                                                                                                              "<p>Async executions may already have been inline in the original call tree, because the call stack is the same across multiple threads (such as for Kotlin coroutine sequence generators) or the async mechanism has deferred dispatching to other threads (such as for Kotlin coroutines launched with <tt>launch(Unconfined)</tt>). The part of the execution that was already inline is then noted separately.</p>")));

            model.add(TreeHelper.createEntry(new IconWrapper(LegendIcon.SUSPENDED_TIME), FrontendMessages.getMessage("legend.suspended.time"), FrontendMessages.getHtml("legend.suspended.time", "Some async executions, such as Kotlin coroutines, may be suspended during their execution. This time will not show up in other thread states but is part of the specific async execution mechanism. The total time until the async call is complete must take this time into account." +
                                                                                                                                                                                                                                           "<p>You can choose whether to display suspended times or not, depending on whether you are interested in the CPU time or in the wall clock time of async executions.</p>")));

            model.add(TreeHelper.createEntry(new IconWrapper(LegendIcon.SUSPENDING_METHOD), FrontendMessages.getMessage("legend.suspending.method"), FrontendMessages.buildHtml("legend.suspending.method", "Some async executions, such as Kotlin coroutines, can allow execution to be suspended. After the suspension, execution may continue on a different thread. If such suspensions occur, nodes of this type are created. The {0,comment:icon} suspended time nodes will show the total time for these suspensions." +
                                                                                                                                                                                                                                                                                        "<p>The tool tip on this icon will show the number of actual calls versus the semantic invocations of the method.</p>").
                    format(SwingLafUtils.iconHtml(LegendIcon.SUSPENDED_TIME))));
        }
    }

    @Override
    public void addNodeIcons(DefaultMutableTreeNode node, Set<Object> icons) {
        // A node with recursions gets only the recursion entry icon; the merged stacks icon is
        // added only when there are no recursions.
        super.addNodeIcons(node, icons);
        if (node instanceof CallTreeNode) {
            CallTreeNode callTreeNode = (CallTreeNode) node;
            if (callTreeNode.hasRecursions())
                icons.add(LegendIcon.RECURSION_ENTRY);
            else if (callTreeNode.hasMergedStacks())
                icons.add(LegendIcon.MERGED_RECURSION);
        }
    }

    @Override
    protected String probeContainerText() {
        // When the root is hidden, a text specific to probe views is used, with the JDBC probe
        // type filled in as the example.
        if (view.isShowingRoot())
            return super.probeContainerText();
        else
            return FrontendMessages.buildHtml("legend.probe.view.payload.container", "If there are nested operations of other recorded probes, they are displayed as children of the displayed payloads, <b>grouped by their probe type.</b>" +
                "<p>For example, the JPA probe shows the executed JDBC statements in a \"{0}\" node.</p>").format(ProbeType.JDBC);
    }

    @Override
    protected String probePayloadText() {
        if (view.isShowingRoot())
            return super.probePayloadText();
        else
            return FrontendMessages.buildHtml("legend.probe.view.payload", "A probe payload represents <b>high-level data</b> captured by a probe." +
                "<p>For example, the {0} probe records the SQL statements of JDBC operations. Payload nodes are shown directly below the last method node. Due to the configured call tree recording filters, this may not be the actual method that causes the probe operation.</p>").format(ProbeType.JDBC);
    }

    @Override
    public void addHotSpotLegend(ModelList model) {
        // Adds nothing unless the view shows hot spots. Top-level and backtrace entries get legend
        // levels 1 and 2.
        if (view.showsHotSpots()) {
            model.add(TreeHelper.createEntry("Top", FrontendMessages.getMessage("legend.hot.spot"), FrontendMessages.getHtml("legend.hot.spot", "Hot spots are only present the top-level. The <b>table columns</b> only apply to hot spots." +
                "<p>When you expand a hot spot, you open a tree of cumulated backtraces that is not part of the table structure.</p>")).withLevel(1));
            model.add(TreeHelper.createEntry("Nested", FrontendMessages.getMessage("legend.backtrace.from.hot.spot"), FrontendMessages.getHtml("legend.backtrace.from.hot.spot", "Hot spots at the top level can be expanded to show their <b>cumulated backtraces</b>." +
                "<p>Each backtrace node shows the contribution of the current call stack to the hot spot. All measurements do not refer to the node itself, but show the contribution to the corresponding measurements on the hot spot node.</p>")).withLevel(2));
        }
    }

    @Override
    public String getHintAt(MouseEvent e, Rectangle bounds) {
        // The mouse x is made relative to the cell. Regions are checked in the order they were
        // added, with the start included and the end excluded. For example, with bounds.x 100 and
        // mouse x 140 the offset is 40, which matches a top-level node's 32 to 48 call region. If
        // the call region and the hot spot bar overlap, the call region wins because it was added
        // first.
        int x = e.getX() - bounds.x;
        for (HitRegion region : regions)
            if (x >= region.getStart() && x < region.getEnd())
                return region.getText();
        return null;
    }

    /**
     * Shows the hint icon. It keeps the hint text in its own field instead of its tooltip, and
     * CellPanel.getHintAt reads it from there.
     */
    public static class HintLabel extends JLabel {
        private String hintText;

        public HintLabel() {
            super(Icons.HINT_ICON);
            // Marks the label's content as HTML for HtmlExport.
            putClientProperty(HtmlExport.HTML_KEY, Boolean.TRUE);
        }

        public String getHintText() {
            return hintText;
        }

        public void setHintText(String hintText) {
            this.hintText = hintText;
        }
    }

    /**
     * Inner class so that it can reach the outer renderer's text, preferred size and hint label.
     * It stands in for the renderer on rows that have a tooltip.
     */
    public class CellPanel extends JPanel implements StyledLabelSupport.Source, HintSupport.Provider, HintLocator {
        public CellPanel() {
            super(new BorderLayout());
        }

        @Override
        public String getLabelText() {
            return CallTreeCellRenderer2.this.getText();
        }

        @Override
        public StyledLabel findStyledLabel() {
            // Returns the first child that is a StyledLabel, or null when none is present.
            for (int i=0, n=getComponentCount(); i<n; ++i) {
                Component component = getComponent(i);
                if (component instanceof StyledLabel)
                    return (StyledLabel) component;
            }
            return null;
        }

        @Override
        public String getHintAt(MouseEvent e, Rectangle bounds) {
            // Anything to the right of the renderer's preferred width counts as the east hint
            // icon. With a preferred width of 200, an offset of 210 returns the hint text and 150
            // returns null.
            if (e.getX() - bounds.x > CallTreeCellRenderer2.this.getPreferredSize().width)
                return hintLabel.getHintText();
            return null;
        }
    }

    /**
     * A pixel span from start up to end (end excluded) with the hint text shown there.
     */
    private static class HitRegion {
        private int start, end;
        private String text;

        public HitRegion(int start, int end, String text) {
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
