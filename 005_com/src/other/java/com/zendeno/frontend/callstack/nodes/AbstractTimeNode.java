/*
 * Builds the display text and export attributes for nodes of time-based call trees.
 * resetDescription assembles, in order: the percentage, time and average prefix; an optional count
 * with call sites; the inherited label text; and a note on time already inlined. The result is
 * stored in description. View settings come from the tree context's scaled view settings cast to
 * TimeViewSettings through markDuplicateSiblings. The context must also implement
 * ViewStatusProvider for the abbreviation. Subclasses supply getCallSites and can change the count
 * and extra label.
 */
package com.zendeno.frontend.callstack.nodes;

import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.tree.NodeMetrics;
import com.zendeno.core.tree.ValueNode;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.sections.callstack.calltree.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.calltree.legend.ProbeNode;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.display.units.TimeScale;

import java.util.Map;

public abstract class AbstractTimeNode extends CallTreeNode {
    public AbstractTimeNode(CallTreeNode2 value, ThreadTreeModel treeModel) {
        super(value, treeModel);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Clearing label alongside the inherited invalidation means the next request builds it
        // again.
        label = null;
    }

    protected boolean isRemote() {
        return getTreeContext().isRemoteSession();
    }

    public abstract String getCallSites();

    @Override
    protected void resetDescription() {
        // If the node data cannot be loaded, description keeps its previous value.
        if (!ensureLoaded()) {
            return;
        }

        StringBuilder descriptionBuffer = new StringBuilder();
        // With no view settings, neither the prefix nor the count is written.
        if (markDuplicateSiblings() != null) {
            appendPrefix(descriptionBuffer);
            // The count is shown only for local sessions with the setting on. For synthetic nodes
            // it is shown only when async execution is displayed and the node's line number equals
            // the ASYNC_EXECUTION code.
            if (markDuplicateSiblings().isShowInvocationCount() && !isRemote()) {
                if (getNodeData() == null ||
                        getNodeData().getKind() != NodeKind.SYNTHETIC_NODE ||
                        (getTreeContext().showsAsyncExecution() &&
                                getTree().getLineNumber() ==
                                        SyntheticNodeType.ASYNC_EXECUTION.getCode())) {
                    appendSelfFirst(descriptionBuffer);
                }
            }
        }
        appendText(descriptionBuffer, false);

        // show the part of the node's time that was already inlined.
        TimeViewSettings viewSettings = markDuplicateSiblings();
        // The inlined note needs a NodeMetrics tree, time display on, values shown by the context
        // and a root value above zero.
        if (getTree() instanceof NodeMetrics) {
            NodeMetrics metrics = (NodeMetrics) getTree();
            if (viewSettings.isShowTime() && getTreeContext().showsValues() && metrics.getRootValue() > 0) {
                descriptionBuffer.append(" (");
                String timeString = formatAlreadyInlined(descriptionBuffer, metrics);
                // Leaf nodes get the "up to" wording; nodes with children get the plain wording.
                if (metrics.isLeaf()) {
                    descriptionBuffer.append(CommonMessages.getString("up.to.0.was.already.inline", new Object[]{timeString}));
                } else {
                    descriptionBuffer.append(CommonMessages.getString("0.was.already.inline", new Object[]{timeString}));
                }
                descriptionBuffer.append(")");
            }
        }

        description = descriptionBuffer.toString();
    }

    /**
     * @param parentBuffer The caller's working buffer. This might be unused, for example here.
     */
    private String formatAlreadyInlined(StringBuilder parentBuffer, NodeMetrics metrics) {
        StringBuilder workingBuffer = new StringBuilder();
        // The root value is formatted as time against the context's scale. For local sessions with
        // a positive sample count, the infix word and a count label follow; for example, 3 samples
        // give the time, the infix, then "3 " and the call sites with the abbreviation.
        ValueFormatter.appendValue(workingBuffer, metrics.getRootValue(), StatisticsUnit.TIME, getPercentRoot());

        if (!isRemote()) {
            int hitCount = metrics.getSampleCount();
            if (hitCount > 0) {
                workingBuffer.append(" ").append(CommonMessages.getString("from.calls.infix")).append(" ");
                appendCountLabel(workingBuffer, null, hitCount);
            }
        }
        return workingBuffer.toString();
    }

    protected TimeScale getPercentRoot() {
        return (TimeScale) getTreeContext().getScale();
    }

    protected void appendSelfFirst(StringBuilder buffer) {
        CallTreeNode2 node = getTree();
        // The "- " separates the count from the value part written by appendPrefix.
        buffer.append("- ");
        appendCountLabel(buffer, extraLabelFor(node), countFor(node));
    }

    protected String extraLabelFor(CallTreeNode2 node) {
        // The base class adds no extra label; subclasses can override this and countFor to change
        // what appendSelfFirst shows.
        return null;
    }

    protected int countFor(CallTreeNode2 node) {
        return node.getHitCount();
    }

    protected final void appendCountLabel(StringBuilder buffer, String extraLabel, int hitCount) {
        // Example: hitCount 5 with a null extraLabel writes "5 ", then the call sites immediately
        // followed by the abbreviation, then a trailing space.
        buffer.append(NumberFormatter.formatLong(hitCount)).append(" ");
        if (extraLabel != null) {
            buffer.append(extraLabel).append(" ");
        }
        buffer.append(getCallSites()).append(((ViewStatusProvider)getTreeContext()).getAbbreviation()).append(" ");
    }

    @Override
    public void appendLabel(StringBuilder buf, boolean qualifyName,
                            MethodDescriptor2 methodDescriptor, AggregationLevel aggregationLevel) {
        // Value nodes show their text formatted by the tree context instead of a method label.
        if (getTree() instanceof ValueNode) {
            String value = ((ValueNode) getTree()).getText();
            buf.append(getTreeContext().formatValue(value, null));
        } else {
            super.appendLabel(buf, qualifyName, methodDescriptor, aggregationLevel);
        }
    }

    protected void appendPrefix(StringBuilder buffer) {
        CallTreeContext treeContext = getTreeContext();

        // Excluded and hidden synthetic nodes get no percentage.
        if (!isExcluded() && !isHiddenSynthetic()) {
            buffer.append(getPercentText()).append("% ");
        }
        TimeViewSettings viewSettings = markDuplicateSiblings();
        long nodeValue = getTree().getValue();

        if (viewSettings.isShowTime() && treeContext.showsValues() && nodeValue > 0) {
            // The "- " separator is written only if the percentage was written before it.
            if (buffer.length() > 0) {
                buffer.append("- ");
            }
            appendValuePart(viewSettings, nodeValue, buffer);
        }
    }

    protected void appendValuePart(TimeViewSettings viewSettings, long nodeValue, StringBuilder buffer) {
        // Event mode writes an event count; excluded nodes get a plain time; all other nodes get
        // the time with an average over the hit count.
        if (getTreeContext().isEventMode()) {
            ValueFormatter.appendEvents(buffer, nodeValue);
            buffer.append(' ');
        } else if (isExcluded()) {
            ValueFormatter.appendValue(buffer, nodeValue, StatisticsUnit.TIME, getPercentRoot());
            buffer.append(' ');
        } else {
            ValueFormatter.appendTimeWithAverage(nodeValue, getTree().getHitCount(), buffer, viewSettings,
                    getPercentRoot());
        }
    }

    public TimeViewSettings markDuplicateSiblings() {
        return (TimeViewSettings) getTreeContext().getScaledViewSettings();
    }

    @Override
    protected void appendExtra(StringBuilder buf) {
        // A second status is named only when the model's effective status code differs from the
        // code of the selected scope, as in ", recorded for <status>".
        int selectedThreadStatus = isFlagged().getCode();
        int effectiveThreadStatus = getTreeModel().getThreadStatusCode();

        if (selectedThreadStatus != effectiveThreadStatus) {
            buf.append(", ");
            buf.append(CommonMessages.getString("recorded.for.0.node.label", new Object[]{formatThreadStatus(effectiveThreadStatus)}));
        }
    }

    private String formatThreadStatus(int threadStatus) {
        CallTreeScope callTreeScope = CallTreeScope.forCode(threadStatus);
        // A code with no matching scope yields an empty name.
        if (callTreeScope != null) {
            return callTreeScope.toString().trim();
        } else {
            return "";
        }
    }

    private CallTreeScope isFlagged() {
        return getTreeContext().getThreadStatus();
    }

    @Override
    protected String timeKey() {
        // Key under which addAttributes stores the self value; subclasses can override it.
        return "time";
    }

    @Override
    public void addAttributes(Map<String, String> attributes) {
        CallTreeNode2 node = getTree();
        // Probe and value nodes export their own name or text, the self value and the hit count;
        // all other nodes use the inherited attributes.
        if (node instanceof ProbeNode) {
            attributes.put("value", ((ProbeNode) node).getProbe().getName());
            attributes.put(timeKey(), String.valueOf(getSelfValue()));
            attributes.put("count", String.valueOf(node.getHitCount()));
        } else if (node instanceof ValueNode) {
            attributes.put("value", ((ValueNode) node).getText());
            attributes.put(timeKey(), String.valueOf(getSelfValue()));
            attributes.put("count", String.valueOf(node.getHitCount()));
        } else {
            super.addAttributes(attributes);
        }
    }

    @Override
    public ScaledViewSettings getViewSettings() {
        // The same TimeViewSettings cast applies here, so the context must supply that type.
        return markDuplicateSiblings();
    }

}
