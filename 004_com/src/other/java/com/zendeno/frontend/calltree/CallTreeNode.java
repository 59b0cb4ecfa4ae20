/*
 * Call tree node that adds call-tree specific text and hotspot logic to the time tree node. Its
 * label can carry the inherent time after the inherited prefix and, for call records, details of
 * time moved by recursion. When a record holds only moved time, both the trailing separator and
 * the count info are left out. Async nodes with semantic events report those events in place of
 * invocation counts.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.backend.display.DisplaySettings;
import com.zendeno.backend.display.scale.ScaleSpec;
import com.zendeno.core.calltree.AsyncNode;
import com.zendeno.core.events.CallRecord;
import com.zendeno.core.events.CallTree;
import com.zendeno.frontend.display.base.ValueFormatter;
import com.zendeno.frontend.display.base.values.ValueKind;
import com.zendeno.frontend.threadtree.TimeTreeNodeBase;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class CallTreeNode extends TimeTreeNodeBase {
    /**
     * Written before the inherent time in node text. CallTreeLegend uses it as the tooltip key
     * explained by the self time text.
     */
    public static final String INHERITED_PREFIX = "inh.";

    public CallTreeNode(CallTree callTree, ThreadTreeModel subTree) {
        super(callTree, subTree);
    }

    @Override
    public boolean isHotspot() {
        DisplaySettings settings = getRootForPercent();

        // No hotspot when the filter is off, when the reference time is zero (which also keeps the
        // division below from dividing by zero), or when the node is synthetic.
        if (!settings.isHotspotFilterEnabled() || getReferenceTime() == 0 || getCallTree().isSynthetic()) return false;

        // For example, a percent scale of 100, an inherent time of 5 and a reference time of 200
        // give a share of 500 divided by 200, and the method returns true only when that share is
        // below the threshold.
        return (getPercentScale() * getInherentTime()) / getReferenceTime() < settings.getHotspotThreshold();
    }

    @Override
    public String getRecordStats() {
        return "";
    }

    @Override
    public boolean isExpandable2() {
        return true;
    }

    @Override
    protected void appendTimeInfo(StringBuilder sb) {
        // beginTimeInfo decides whether the base time text is added. The inherent part below is
        // checked on its own, so it can appear without it.
        if (beginTimeInfo(sb)) super.appendTimeInfo(sb);

        DisplaySettings settings = getRootForPercent();

        if (!settings.isInherentTimeShown()) return;

        // Compact nodes and time-only nodes skip the inherent part even when it is enabled.
        if (getNodeSettings().isCompact() || isTimeOnly()) return;

        // Produces text such as "- inh. " followed by the formatted inherent time.
        sb.append("- ").append(INHERITED_PREFIX).append(' ');
        appendTime(settings, getInherentTime(), sb);
    }

    @Override
    protected boolean appendRecursionDetails(StringBuilder sb, CallRecord cr) {
        // Stays true unless moved time is shown for a record that has no value and no invocations.
        boolean recursiveInfo = true;

        // Records without moved time append nothing and return true.
        if (cr.getMovedTime() > 0) {
            DisplaySettings settings = getRootForPercent();

            if (settings.isRecursionShown()) {
                // A separator is added only when text already comes before this part.
                if (sb.length() > 0) sb.append("- ");
                sb.append("moved ");

                // Time-only nodes show the moved time alone; other nodes show it as a rate of
                // moved time over moved count.
                if (isTimeOnly()) {
                    ValueFormatter.appendValue(sb, cr.getMovedTime(), ValueKind.TIME, (ScaleSpec) settings.getTimeScale());
                    sb.append(' ');
                } else {
                    ValueFormatter.appendRate(cr.getMovedTime(), cr.getMovedCount(), sb, settings);
                }
                // Moved calls are listed only when call counts are shown and this node does not
                // hide calls.
                if (getRootForPercent().isCallCountShown() && !hidesCalls()) {
                    sb.append("- ");
                    appendCalls(sb, null, cr.getMovedCount());
                }
                sb.append(" ");

                // A record made only of moved time returns false and gets no trailing separator.
                // appendCallCounts checks the same condition to hide its count info.
                if (cr.getValue() == 0 && cr.getInvocationCount() == 0) {
                    recursiveInfo = false;
                } else {
                    sb.append(" - ");
                }
            }
        }
        return recursiveInfo;
    }

    @Override
    protected String getRecordValue(CallTree cr) {
        if (cr instanceof AsyncNode) {
            AsyncNode sn = (AsyncNode) cr;

            // Returns "semantic" only for async nodes with at least one semantic event. Every
            // other node, including an async node with zero, gets null.
            if (sn.getSemanticEventCount() > 0) return "semantic";
        }
        return null;
    }

    @Override
    protected int getCallCount(CallTree cr) {
        if (cr instanceof AsyncNode) {
            AsyncNode sn = (AsyncNode) cr;
            int semanticEvents = sn.getSemanticEventCount();

            // Semantic events replace the invocation count only when positive. For example, 3
            // semantic events show 3 whatever the invocation count is, while 0 falls back to
            // invocations.
            if (semanticEvents > 0) return semanticEvents;
        }
        return cr.getInvocationCount();
    }

    @Override
    protected void appendCallCounts(StringBuilder sb) {
        boolean showCountInfo = true;

        if (getCallTree() instanceof CallRecord) {
            CallRecord cr = (CallRecord) getCallTree();

            // Same condition as the false case in appendRecursionDetails. A record holding only
            // moved time therefore shows its moved details without an empty count part.
            if (cr.getMovedTime() > 0 && cr.getValue() == 0 && cr.getInvocationCount() == 0) {
                showCountInfo = false;
            }
        }

        if (showCountInfo) super.appendCallCounts(sb);
    }

    @Override
    protected boolean isMergeable() {
        return true;
    }
}
