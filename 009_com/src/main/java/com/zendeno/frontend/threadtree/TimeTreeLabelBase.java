/*
 * Builds display labels and export maps for time-based call tree nodes. updateSiblingMatches
 * assembles the label and writes it into the label field. It is made of a percentage, an optional
 * formatted time and call count, the node text and an inline-time note. appendSuffix adds a note
 * when a node was recorded for a thread status other than the selected one. Settings, time scale
 * and status label all come from the tree view host, cast to CpuViewSettings and ThreadStatusView.
 * Subclasses supply getRecordDetails and may override the call site label and count used in the
 * prefix.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.text.NumberFormatting;
import com.zendeno.core.nodes.InlinedCallNode;
import com.zendeno.core.nodes.TextNode;
import com.zendeno.core.snapshot.params.AggregationLevel;
import com.zendeno.core.snapshot.params.ThreadStatus;
import com.zendeno.core.tree.LabelOptions;
import com.zendeno.core.tree.NodeType;
import com.zendeno.core.tree.SyntheticLine;
import com.zendeno.core.tree.TreeNodeData;
import com.zendeno.frontend.shared.view.ValueFormatter;
import com.zendeno.frontend.shared.view.format.ValueType;
import com.zendeno.frontend.shared.view.tree.KeyedNode;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.views.cpu.tree.CallTree;
import com.zendeno.frontend.views.cpu.tree.CallTreeNode;
import com.zendeno.frontend.views.cpu.tree.TreeViewHost;
import com.zendeno.settings.view.CpuViewSettings;
import com.zendeno.settings.view.ViewSettings;
import com.zendeno.settings.view.units.TimeResolution;

import java.util.Map;

public abstract class TimeTreeLabelBase extends CallTreeNode {
    public TimeTreeLabelBase(TreeNodeData nodeKey, CallTree tree) {
        super(nodeKey, tree);
    }

    /**
     * Clears the cached description after the superclass reset, so no description from before the
     * reset is kept.
     */
    @Override
    public void resetDescription() {
        super.resetDescription();
        description = null;
    }

    /**
     * When the host suppresses counts, call counts are left out of both the prefix and the inline
     * info.
     */
    protected boolean isFilteredOrTest() {
        return this.getTreeViewHost().suppressesCounts();
    }

    public abstract String getRecordDetails();

    /**
     * Only suspended-time nodes get a new label here; for any other node the method returns at
     * once and the previous label stays.
     */
    @Override
    protected void updateSiblingMatches() {
        if (!this.isSuspendedTime()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        if (this.getValueLong() != null) {
            this.appendPercent(builder);
            // The count prefix needs four things: invocations are recorded, counts are not
            // suppressed, and either the parent is missing or not synthetic, or the node is the
            // async execution line in a host that shows async executions. For example, a node
            // under a synthetic parent with any other line number gets no prefix.
            if (this.getValueLong().recordsInvocations() && !this.isFilteredOrTest() && (this.getParentNode() == null || this.getParentNode().getNodeType() != NodeType.SYNTHETIC_NODE
                    || this.getTreeViewHost().showsAsyncExecutions() && this.getNodeKey().getLineNumber() == SyntheticLine.ASYNC_EXECUTION.getLineNumber())) {
                this.appendPrefix(builder);
            }
        }

        this.appendNodeText(builder, false);
        CpuViewSettings settings = this.getValueLong();
        // The inline note needs an inlined call node, recorded times, a visible value column and
        // an inlined time above zero. The upper-bound flag then picks the "up to" wording.
        if (this.getNodeKey() instanceof InlinedCallNode inlinedNode && (settings.recordsTimes() && this.getTreeViewHost().isValueVisible() && inlinedNode.getInlinedTime() > 0L)) {
            builder.append(" (");
            String inlineInfo = this.appendInlineInfo(builder, inlinedNode);
            if (inlinedNode.isUpperBound()) {
                builder.append(CommonMessages.getString("up.to.0.was.already.inline", new Object[]{inlineInfo}));
            } else {
                builder.append(CommonMessages.getString("0.was.already.inline", new Object[]{inlineInfo}));
            }

            builder.append(")");
        }

        this.label = builder.toString();
    }

    /**
     * Returns the formatted inlined time. When counts are not suppressed and the inlined call
     * count is positive, the infix and that count follow; zero inlined calls yields the time
     * alone.
     */
    private String appendInlineInfo(StringBuilder builder, InlinedCallNode inlinedNode) {
        StringBuilder inlineBuilder = new StringBuilder();
        ValueFormatter.appendFormatted(inlineBuilder, inlinedNode.getInlinedTime(), ValueType.TIME, this.getTimeScale());
        if (!this.isFilteredOrTest()) {
            int calls = inlinedNode.getInlinedCallCount();
            if (calls > 0) {
                inlineBuilder.append(" ").append(CommonMessages.getString("from.calls.infix")).append(" ");
                this.appendCount(inlineBuilder, null, calls);
            }
        }

        return inlineBuilder.toString();
    }

    protected TimeResolution getTimeScale() {
        return (TimeResolution) this.getTreeViewHost().getTimeResolution();
    }

    /**
     * Writes "- " and then the count. appendPercent has already put the percentage and value
     * before it.
     */
    protected void appendPrefix(StringBuilder builder) {
        TreeNodeData nodeKey = this.getNodeKey();
        builder.append("- ");
        // By default there is no call site label and the node's own call count is used; subclasses
        // can change either through the two hooks below.
        this.appendCount(builder, this.getCallSiteLabel(nodeKey), this.getCount(nodeKey));
    }

    protected String getCallSiteLabel(TreeNodeData nodeKey) {
        return null;
    }

    protected int getCount(TreeNodeData nodeKey) {
        return nodeKey.getCallCount();
    }

    /**
     * Final, so every count in a label has the same layout: the formatted number, an optional call
     * site label, the record details and the status label, with a trailing space. For example,
     * count 1200 with a null call site label gives the formatted number, a space, the details, the
     * status label and a space.
     */
    protected final void appendCount(StringBuilder builder, String callSiteLabel, int count) {
        builder.append(NumberFormatting.format(count));
        builder.append(" ");
        if (callSiteLabel != null) {
            builder.append(callSiteLabel).append(" ");
        }

        builder.append(this.getRecordDetails());
        builder.append(((ThreadStatusView) this.getTreeViewHost()).getThreadStatusLabel());
        builder.append(" ");
    }

    @Override
    public void appendLabel(StringBuilder builder, boolean detailed, LabelOptions options, AggregationLevel level) {
        // Text nodes carry plain text rather than call data, so the host's name formatter renders
        // them; all other nodes use the inherited label.
        if (this.getNodeKey() instanceof TextNode) {
            String text = ((TextNode) this.getNodeKey()).getText();
            builder.append(this.getTreeViewHost().formatName(text, null));
        } else {
            super.appendLabel(builder, detailed, options, level);
        }

    }

    /**
     * The percentage is skipped for recursive and synthetic nodes. The "- " before the value is
     * written only if the builder already holds text, so a bare value never starts with a dash.
     */
    protected void appendPercent(StringBuilder builder) {
        TreeViewHost host = this.getTreeViewHost();
        if (!this.hasRecursions() && !this.isSyntheticNode()) {
            builder.append(this.getPercent());
            builder.append("% ");
        }

        CpuViewSettings settings = this.getValueLong();
        long value = this.getNodeKey().getValue();
        // A hidden value column, unrecorded times or a value of zero or below leave the time out
        // entirely.
        if (settings.recordsTimes() && host.isValueVisible() && value > 0L) {
            if (!builder.isEmpty()) {
                builder.append("- ");
            }

            this.appendValue(settings, value, builder);
        }

    }

    /**
     * Raw mode writes the plain number and a space. Recursive nodes get only the formatted time,
     * without a call count. All other nodes get time and call count formatted together.
     */
    protected void appendValue(CpuViewSettings settings, long value, StringBuilder builder) {
        if (this.getTreeViewHost().showsRawValues()) {
            ValueFormatter.appendPlain(builder, value);
            builder.append(' ');
        } else if (this.hasRecursions()) {
            ValueFormatter.appendFormatted(builder, value, ValueType.TIME, this.getTimeScale());
            builder.append(' ');
        } else {
            ValueFormatter.appendTimeAndCount(value, this.getNodeKey().getCallCount(), builder, settings, this.getTimeScale());
        }

    }

    public CpuViewSettings getValueLong() {
        return (CpuViewSettings) this.getTreeViewHost().getSettingsModel();
    }

    /**
     * Compares the id of the status selected in the host filter with the status id the source node
     * was recorded for. If they differ, ", " and a "recorded for" note naming the recorded status
     * are appended.
     */
    @Override
    protected void appendSuffix(StringBuilder builder) {
        int selectedStatus = this.getRecordingType().getId();
        int recordedStatus = this.getSourceNode().getThreadStatusId();
        if (selectedStatus != recordedStatus) {
            builder.append(", ");
            builder.append(CommonMessages.getString("recorded.for.0.node.label", new Object[]{this.getRecordingName(recordedStatus)}));
        }

    }

    private String getRecordingName(int statusId) {
        ThreadStatus status = ThreadStatus.fromId(statusId);
        // An id with no matching status gives an empty name instead of null.
        return status != null ? status.toString().trim() : "";
    }

    private ThreadStatus getRecordingType() {
        return this.getTreeViewHost().getThreadStatusFilter();
    }

    @Override
    protected String getKeyName() {
        return "time";
    }

    /**
     * Keyed and text nodes export the same three entries: "value", the key name and "count". They
     * differ only in where the value text comes from; other nodes fall back to the inherited map.
     */
    @Override
    public void fillMap(Map<String, String> map) {
        TreeNodeData nodeKey = this.getNodeKey();
        if (nodeKey instanceof KeyedNode) {
            map.put("value", ((KeyedNode) nodeKey).getKey().getLabel());
            // Written under "time" unless a subclass overrides getKeyName.
            map.put(this.getKeyName(), String.valueOf(this.getTotalValue()));
            map.put("count", String.valueOf(nodeKey.getCallCount()));
        } else if (nodeKey instanceof TextNode) {
            map.put("value", ((TextNode) nodeKey).getText());
            map.put(this.getKeyName(), String.valueOf(this.getTotalValue()));
            map.put("count", String.valueOf(nodeKey.getCallCount()));
        } else {
            super.fillMap(map);
        }

    }

    @Override
    public ViewSettings getNodeSettings() {
        return this.getValueLong();
    }
}
