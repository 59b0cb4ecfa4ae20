/*
 * Builds the label text for a time-based call tree node. Settings are fetched through
 * `updateSiblingMatches` at each use. Moved time and inherited time are written around the
 * inherited percent text. `appendMoved` returns false for a sample that has only moved time on
 * display, and `appendPrefix` drops the prefix in that same case, so such a node shows only its
 * moved part. Counts use the semantic count when it is positive and the sample count otherwise.
 * Slow marking compares a scaled inherited share against the configured threshold.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.config.settings.SessionSettings;
import com.zendeno.config.option.ScaleRules;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.TimeSample;
import com.zendeno.core.semantic.SemanticCallTreeNode;
import com.zendeno.frontend.stacktrace.DurationFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.threadtree.TimeTreeLabelBase;

public class CallTreeLabel extends TimeTreeLabelBase {

    /**
     * Text marker written before inherited values. The legend uses it to describe and mark that
     * part of the label.
     */
    public static final String INHERITED_PREFIX = "inh.";

    public CallTreeLabel(CallTreeNode callTreeNode, CallTreeModel callTreeModel) {
        super(callTreeNode, callTreeModel);
    }

    @Override
    public boolean isSlow() {
        SessionSettings jSessionSettings = updateSiblingMatches();
        // Slow marking is skipped when it is disabled, when the total is zero (which would make
        // the division below fail), or when the data is aggregated.
        if (jSessionSettings.isSlowMarkingEnabled() && getTotal() != 0 && !getData().isAggregated()) {
            // The inherited value is taken as a share of the total and scaled. For example, scale
            // 100, inherited 10 and total 200 give 5. That node is slow whenever the threshold is
            // above 5.
            return (getScale() * getInheritedValue()) / getTotal() < jSessionSettings
                    .getSlowThreshold();
        } else {
            return false;
        }
    }

    @Override
    public String getRecordDetails() {
        return "";
    }

    @Override
    public boolean isLeaf2() {
        return true;
    }

    @Override
    protected void appendPercent(StringBuilder buffer) {
        // The node's own percent is appended only when `appendMovedIfPresent` returns true.
        if(appendMovedIfPresent(buffer)) {
            super.appendPercent(buffer);
        }
        SessionSettings settings = updateSiblingMatches();
        // The inherited part needs four things: the setting is on, the label is not value-only,
        // the model supports inherited values, and the node's own value is positive. It is written
        // as "- inh. " followed by the formatted value.
        if (settings.isInheritedShown() && !isValueOnly() && getTreeModel().supportsInherited() && getData().getValue() > 0) {
            String prefix = "- " + INHERITED_PREFIX + " ";
            buffer.append(prefix);

            appendValue(settings, getInheritedValue(), buffer);
        }
    }

    @Override
    protected boolean appendMoved(StringBuilder buffer, TimeSample sample) {
        // This starts as true, so nodes without moved time, or with moved display switched off,
        // keep their own text.
        boolean appendOwn = true;
        if (sample.getMovedValue() > 0) {
            SessionSettings settings = updateSiblingMatches();
            if (settings.isMovedShown()) {
                // The dash is written only after earlier text, so a label never starts with a
                // separator.
                if (!buffer.isEmpty()) {
                    buffer.append("- ");
                }
                buffer.append("moved ");
                // Value-only mode writes just the moved time in the time unit. Otherwise
                // `formatMoved` gets both the moved value and the moved count.
                if (isValueOnly()) {
                    DurationFormatter.formatValue(buffer, sample.getMovedValue(), StatisticsUnit.TIME, (ScaleRules) settings
                            .getScaleRules());
                    buffer.append(' ');
                } else {
                    DurationFormatter.formatMoved(sample.getMovedValue(), sample.getMovedCount(), buffer, settings, getFormatOptions());
                }
                if (updateSiblingMatches().isCountShown() && !isCountHidden()) {
                    buffer.append("- ");
                    appendCount(buffer, null, sample.getMovedCount());
                }
                buffer.append(" ");

                // If the sample has its own value or samples, another separator introduces them.
                // Otherwise the node is purely moved. For example, moved 5, value 0 and count 0
                // return false, which tells the caller to omit the own part.
                if (sample.getValue() != 0 || sample.getSampleCount() != 0) {
                    buffer.append(" - ");
                } else {
                    appendOwn = false;
                }
            }
        }
        return appendOwn;
    }

    @Override
    protected String getCallSiteLabel(CallTreeNode parent) {
        String label = null;
        // The call-site label is "semantic" only when the parent is a semantic node with a
        // positive semantic count. In every other case it is null.
        if (parent instanceof SemanticCallTreeNode) {
            SemanticCallTreeNode coreNode = (SemanticCallTreeNode) parent;
            int count = coreNode.getSemanticCount();
            if (count > 0) {
                label = "semantic";
            }
        }
        return label;
    }

    @Override
    protected int getCount(CallTreeNode coreNode) {
        // The sample count is the fallback. For example, sample count 7 with semantic count 3
        // returns 3, while semantic count 0 returns 7.
        int count = coreNode.getSampleCount();
        if (coreNode instanceof SemanticCallTreeNode) {
            SemanticCallTreeNode treeNode = (SemanticCallTreeNode) coreNode;
            int semanticCount = treeNode.getSemanticCount();
            if (semanticCount > 0) {
                return semanticCount;
            }
        }
        return count;
    }

    @Override
    protected void appendPrefix(StringBuilder buffer) {
        boolean show = true;
        if (getData() instanceof TimeSample) {
            TimeSample sample = (TimeSample) getData();
            // This is the same purely-moved condition as in `appendMoved`, so the prefix is
            // dropped together with the own value text.
            if (sample.getMovedValue() > 0 && sample.getValue() == 0 && sample.getSampleCount() == 0) {
                show = false;
            }
        }
        if (show) {
            super.appendPrefix(buffer);
        }
    }

    @Override
    protected boolean isTimeBased() {
        return true;
    }
}
