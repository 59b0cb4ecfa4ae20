/*
 * Builds the label, tooltip and export attributes of time tree nodes. The label is a time summary
 * of percentage and time, an optional call count, and then the name. The tooltip repeats these as
 * HTML and adds the depth. All settings come from resolveMethod, which casts the view's table spec
 * to CallTreeSettings. Call counts are left out when the displayed recording type is SAMPLING.
 * Nodes holding a ProbeNodeValue use their profile node's name instead of the inherited label and
 * attributes.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.text.HtmlUtil;
import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.config.view.CallTreeSettings;
import com.zendeno.view.PercentageBarSettings;
import com.zendeno.view.config.option.UnitScale;
import com.zendeno.core.calltree.CallStackNode;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.recording.ThreadStatus2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.ui.widgets.tree.ProbeNodeValue;
import com.zendeno.frontend.ui.widgets.values.ValueKind;
import com.zendeno.frontend.views.cpu.calltree.CallTreeModel;
import com.zendeno.frontend.views.cpu.calltree.CallTreeNode;

import java.util.Map;

import javax.swing.tree.TreePath;

/**
 * A base class for nodes in tree views.
 */
public abstract class TimeTreeNode extends CallTreeNode {

    public TimeTreeNode(CallStackNode node, CallTreeModel model) {
        super(node, model);
    }

    /**
     * Also drops the cached tooltip, so a text change cannot leave a stale tooltip behind.
     */
    @Override
    public void invalidateText() {
        super.invalidateText();

        cachedTooltip = null;
    }

    @Override
    public String buildToolTipText() {
        // An unresolvable node gets the fixed tooltip "<error>".
        if (!resolve()) return "<error>";

        StringBuilder builder = new StringBuilder("<html><b>");
        builder.append(HtmlUtil.escape(getPlainText()));
        builder.append("</b><br>Time: ");
        appendTimeSummary(builder);

        if (resolveMethod().isShowInvocations() && !propagateExpansion()) {
            builder.append("<br>Calls: ");
            builder.append(FrontendApplication.formatNumber(getNodeData().getCount()));
        }

        builder.append("<br>Depth: ");
        // A highlighted node reports its parent's depth. If the depth lookup throws, the tree path
        // and the stack trace go to standard error and the text still ends with " levels".
        CallTreeNode node = isHighlighted() ? (CallTreeNode) getParent() : this;
        try {
            builder.append((int) node.getMetrics().depth.getLevel());
        } catch (Exception e) {
            System.err.println(new TreePath(getPath()));
            e.printStackTrace();
        }
        builder.append(" levels");

        return builder.toString();
    }

    /**
     * True when the displayed configuration records by sampling; label and tooltip then leave out
     * the call count.
     */
    protected boolean propagateExpansion() {
        return ((SessionFrame) getView().getFrame()).getDisplayedConf().getRecordingType() == MethodRecordingType.SAMPLING;
    }

    public abstract String getCallSite();

    @Override
    protected void resetLabel() {
        if (!resolve()) return;

        StringBuilder builder = new StringBuilder();
        // Without settings only the name is written; the label field is left unchanged when the
        // node does not resolve.
        if (resolveMethod() != null) {
            appendTimeSummary(builder);

            if (resolveMethod().isShowInvocations() && !propagateExpansion()) {
                appendCallCount(builder);
            }
        }
        appendLabel(builder, false);

        label = builder.toString();
    }

    protected void appendCallCount(StringBuilder builder) {
        appendValue(builder, getNodeData().getCount());
    }

    /**
     * Writes "- ", the formatted count, a space, the call site text and the view's event label,
     * then a trailing space; for a count of 42 it starts with "- 42 ".
     */
    protected final void appendValue(StringBuilder builder, int callCount) {
        builder.append("- ");
        builder.append(FrontendApplication.formatNumber(callCount));
        builder.append(" ");
        builder.append(getCallSite());
        builder.append(((TimeDisplayInfo) getView()).getEventLabel());
        builder.append(" ");
    }

    @Override
    protected void appendLabel(StringBuilder buf, boolean long_form) {
        if (getNodeData() instanceof ProbeNodeValue) {
            ProbeNodeValue data = (ProbeNodeValue) getNodeData();
            ProfileNode node = data.getProfileNode();

            buf.append(getView().formatName(node.getName(), null));
        } else {
            super.appendLabel(buf, long_form);
        }
    }

    /**
     * The percentage is left out at root level. "- " is inserted only when something is already in
     * the builder, and the time only when the settings show time and the view has time visible. If
     * getPercentText gave 12.5, a non-root node would start with "12.5% - " followed by its time.
     */
    protected void appendTimeSummary(StringBuilder builder) {
        if (!isRootLevel()) {
            builder.append(getPercentText());
            builder.append("% ");
        }

        CallTreeSettings settings = resolveMethod();
        if (settings.isShowTime() && getView().isTimeVisible()) {
            if (builder.length() > 0) {
                builder.append("- ");
            }

            appendTimeValue(settings, getNodeData().getValue(), builder);
        }
    }

    /**
     * At root level only the time is written, in the configured unit scale, followed by a space;
     * other levels get time and call count together from ValueFormatter.
     */
    protected void appendTimeValue(CallTreeSettings settings, long value, StringBuilder builder) {
        if (isRootLevel()) {
            ValueFormatter.appendValue(builder, value, ValueKind.TIME, (UnitScale) settings.getUnit());
            builder.append(' ');
        } else {
            ValueFormatter.appendTimeAndCount(value, getNodeData().getCount(), builder, settings);
        }
    }

    public CallTreeSettings resolveMethod() {
        return (CallTreeSettings) getView().getTableSpec();
    }

    /**
     * Adds nothing when the node was recorded for the status selected in the view. Otherwise it
     * appends the status name in quotes, and an unknown status id, for which forId gives null,
     * leaves the quotes empty.
     */
    @Override
    protected void appendExceptionalRun(StringBuilder buf) {
        int recordLoadedFilterId = ((AbstractTimeView) getView()).getFilterState().getStatusSelector().getSelectedStatus();
        if (recordLoadedFilterId == getNodeInfo().getThreadStatusId()) {
            return;
        }

        buf.append(", recorded for \"");

        ThreadStatus2 status = ThreadStatus2.forId(getNodeInfo().getThreadStatusId());
        if (status != null) {
            buf.append(status.toString().trim());
        }
        buf.append("\"");
    }

    @Override
    protected String getValueKey() {
        return "time";
    }

    /**
     * Probe nodes export the profile node name under "value", the time under the key from
     * getValueKey ("time") and the call count under "count".
     */
    @Override
    public void fillAttributes(Map<String, String> map) {
        if (getNodeData() instanceof ProbeNodeValue) {
            ProbeNodeValue data = (ProbeNodeValue) getNodeData();

            map.put("value", data.getProfileNode().getName());
            map.put(getValueKey(), String.valueOf(getTimeValue()));
            map.put("count", String.valueOf(getNodeData().getCount()));
        } else {
            super.fillAttributes(map);
        }
    }

    /**
     * The percentage bar settings are the same call tree settings object used for labels.
     */
    @Override
    public PercentageBarSettings getBarSettings() {
        return resolveMethod();
    }

}
